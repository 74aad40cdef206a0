/*
 * Shows the welcome pages in a ViewPager2 with tab indicators and Next/Skip buttons, then hands
 * off to the next screen. Page changes drive the status bar color and the button labels; on the
 * last page Next becomes done and Skip is hidden. Leaving by either button records the seen
 * version in PrefManager, closes this activity and opens HomeActivity or SlideScreen depending on
 * NewUserHelper.isAppConfigured.
 */
package com.dallator.cnArcher.features.welcome

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.HomeActivity
import com.dallator.cnArcher.base.pref.PrefManager
import com.dallator.cnArcher.features.initialsetup.SlideScreen
import com.google.android.material.tabs.TabLayoutMediator

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // Kept for the page callback and the Next button; the adapter gets its own array from a
        // second initData call, so positions match only while both calls build the same list.
        val dataSet = initData()

        findViewById<ViewPager2>(R.id.pager).adapter = WelcomeAdapter(initData())

        findViewById<ViewPager2>(R.id.pager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                changeStatusBarColor(dataSet[position].color)

                // With seven pages, position 6 is last: Skip hides and Next reads done; every
                // other position restores both, since the user can swipe back from the last page.
                if (position == dataSet.size - 1) {
                    findViewById<TextView>(R.id.btnSkip).visibility = View.GONE
                    findViewById<TextView>(R.id.btnNext).text = getString(R.string.btn_done)
                } else {
                    findViewById<TextView>(R.id.btnSkip).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.btnNext).text = getString(R.string.next)
                }
            }
        })

        // Creates one tab per pager page; the empty lambda sets no tab text or icon.
        TabLayoutMediator(findViewById(R.id.tabLayout), findViewById(R.id.pager)) { _, _ -> }.attach()

        findViewById<TextView>(R.id.btnNext).setOnClickListener {
            // On the last page Next leaves the welcome flow; elsewhere it moves one page forward,
            // which also fires onPageSelected and updates the buttons.
            if (findViewById<ViewPager2>(R.id.pager).currentItem == dataSet.size - 1) {
                openNextScreen()
            } else {
                findViewById<ViewPager2>(R.id.pager).currentItem += 1
            }
        }

        findViewById<TextView>(R.id.btnSkip).setOnClickListener {
            openNextScreen()
        }
    }

    private fun initData() = arrayOf(
        WelcomeItem(
            title = R.string.title_page1,
            message = R.string.msg_page1,
            image = R.mipmap.ic_launcher,
        ),
        WelcomeItem(
            title = R.string.title_page15,
            message = R.string.msg_page15,
            image = R.mipmap.ic_launcher,
            screenshot = R.drawable.cnarcher_optimized
        ),
        WelcomeItem(
            title = R.string.title_page10,
            message = R.string.msg_page10,
            image = R.drawable.ic_on_boarding_white,
            screenshot = R.drawable.ss_pilot
        ),
        WelcomeItem(
            title = R.string.title_page11,
            message = R.string.msg_page11,
            image = R.drawable.ic_spectrum_white,
            screenshot = R.drawable.ss_spectrum
        ),
        WelcomeItem(
            title = R.string.title_page12,
            message = R.string.msg_page12,
            image = R.drawable.ic_template
        ),
        WelcomeItem(
            title = R.string.title_page14,
            message = R.string.msg_page14,
            image = R.drawable.ic_template,
            screenshot = R.drawable.ptp_home_screen
        ),
        WelcomeItem(
            title = R.string.title_page16,
            message = R.string.msg_page16,
            image = R.drawable.ic_template,
            screenshot = R.drawable.ranger
        ),
    )

    /**
     * Stores the version string that NewUserHelper.isNewVersionSeen compares against, then
     * finishes so the welcome pages are not on the back stack behind the next screen.
     */
    private fun openNextScreen() {
        PrefManager.getInstance().putString("SeenVersion", "cnArcher 1.6.16")
        finish()
        if (NewUserHelper.isAppConfigured()) {
            startActivity(Intent(this@WelcomeActivity, HomeActivity::class.java))
        } else {
            startActivity(Intent(this@WelcomeActivity, SlideScreen::class.java))
        }
    }

    /**
     * colorRes is a color resource id; all seven pages use the WelcomeItem default. statusBarColor
     * exists only from Lollipop, and the flag lets the window paint the status bar background.
     */
    private fun changeStatusBarColor(colorRes: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, colorRes)
        }
    }
}
