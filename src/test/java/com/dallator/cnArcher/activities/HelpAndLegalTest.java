/*
 * Drives Home's navigation drawer in demo mode under Robolectric and follows each intent it starts
 * into the screen that intent names. openHome sets the preferences Home reads at start, opens a
 * fresh Home for each test and empties the queue of intents Home started on opening. closeHome
 * runs Home through the rest of its lifecycle. The drawer helper lays the drawer out, taps one row
 * and returns the intent Home started. The tests build that intent into the next activity and
 * check its title, page, mail or stored flag.
 */
package com.dallator.cnArcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.legal.LegalActivity;
import com.dallator.cnArcher.features.legal.LegalContentActivity;
import com.dallator.cnArcher.features.report.ReportBugScreen;
import com.dallator.cnArcher.features.userguide.UserGuideActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

/** Help and legal from Home's drawer (demo mode, no SM needed): guide, forum, legal pages, bug report, engineering mode. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndLegalTest {

    /**
     * Kept so closeHome can finish Home's lifecycle; home is the activity this controller built.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void openHome() {
        // Storage is reported as mounted, so code that checks the external storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Set before setup because Home reads these flags as it starts; demo mode lets Home open
        // with no SM.
        PrefManager prefs = PrefManager.getInstance();
        prefs.putBoolean("IS_TNC_ACCEPTED", true);
        prefs.putBoolean("IsApplicationConfigured", true);
        prefs.putBoolean("IsDemoMode", true);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Home starts permission-request activities as it opens. The loop pops every one of them,
        // so the next getNextStartedActivity returns only what a drawer tap started.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // permission requests
        }
    }

    @After
    public void closeHome() {
        controller.pause().stop().destroy();
    }

    @Test
    public void drawerOpensGuideForumAndLegalPages() {
        // Rows 7, 8 and 11 are checked through their intents: an explicit UserGuideActivity, a
        // VIEW of an http address, and LegalActivity.
        assertEquals(UserGuideActivity.class.getName(), drawer(7).getComponent().getClassName());
        Intent forum = drawer(8);
        assertEquals(Intent.ACTION_VIEW, forum.getAction());
        assertTrue(forum.getData().toString().startsWith("http"));

        Intent legal = drawer(11);
        assertEquals(LegalActivity.class.getName(), legal.getComponent().getClassName());
        Activity pages = Robolectric.buildActivity(LegalActivity.class, legal).setup().get();
        // The page list is the first child of the content frame.
        ListView list = (ListView) ((android.view.ViewGroup) pages.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking row 1 must open the software licences page, as the title and the loaded asset
        // below confirm.
        list.performItemClick(null, 1, 1);
        Intent licences = shadowOf(pages).getNextStartedActivity();
        Activity content = Robolectric.buildActivity(LegalContentActivity.class, licences).setup().get();
        assertEquals(content.getString(R.string.software_licences), content.getTitle().toString());
        assertEquals("file:///android_asset/software_licences.html",
                shadowOf((android.webkit.WebView) content.findViewById(R.id.webView)).getLastLoadedUrl());
        // Reached this way, the accept button must be hidden.
        assertEquals(View.GONE, content.findViewById(R.id.btnAccept).getVisibility());
    }

    @Test
    public void bugReportMailsTheLog() {
        Intent report = drawer(9);
        Activity screen = Robolectric.buildActivity(ReportBugScreen.class, report).setup().get();
        ((EditText) screen.findViewById(R.id.etComments)).setText("Scan never ends");
        ((EditText) screen.findViewById(R.id.etfeatureScreen)).setText("Alignment");
        ((EditText) screen.findViewById(R.id.etSupportTicket)).setText("4711");
        // Send must build an ACTION_SEND_MULTIPLE mail whose body holds the three fields with the
        // labels and newlines asserted. The first attached file must be the log under cnArcher.
        screen.findViewById(R.id.btnSend).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("cnArcher bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Scan never ends"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Feature/Screen: Alignment\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Support ticket : 4711\n"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(files.get(0).getPath().endsWith("cnArcher/cnArcher_logs.txt"));
    }

    @Test
    public void tenTapsOnTheFooterEnterEngineeringMode() {
        for (int i = 0; i < 10; i++) {
            // The footer counts taps: the tenth must set IsEngineeringMode and start Home again.
            home.findViewById(R.id.drawer_footer).performClick();
        }
        assertTrue(PrefManager.getInstance().getBoolean("IsEngineeringMode"));
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    private Intent drawer(int position) {
        RecyclerView items = home.findViewById(R.id.left_drawer);
        // A RecyclerView binds view holders only after it is measured and laid out.
        // findViewHolderForAdapterPosition returns null for a row that was never laid out, and the
        // click below would then throw.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 5000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(home).getNextStartedActivity();
    }
}
