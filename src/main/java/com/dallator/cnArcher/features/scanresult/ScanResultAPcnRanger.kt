/*
 * Shows the APs found by a scan as selectable cards and returns the user's choice to the calling
 * activity. The list comes from one of two sources. One is the database rows stored for the
 * current install summary. The other is a fetch from the SM by a fragment added without a
 * container, which reports back through the APScanCallback methods; its results are saved to the
 * database and then reloaded. mSelectedAP holds the choice, whether it was made by tapping a card
 * or by a card's prefer button, and selectAP hands it back in the result intent. The restart link
 * returns a separate result flag instead.
 */
package com.dallator.cnArcher.features.scanresult

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.BaseDrawerActivity
import com.dallator.cnArcher.database.APcnRangerScanResultTable
import com.dallator.cnArcher.features.cnRanger.RangerScanResultFragment
import com.dallator.cnArcher.model.APcnRangerScanModel
import com.dallator.cnArcher.model.SMType
import com.dallator.cnArcher.utils.InstallerLog
import java.util.concurrent.atomic.AtomicBoolean

class ScanResultAPcnRanger : BaseDrawerActivity(), RangerScanResultFragment.APScanCallback {

    private var adapter: ResultAdapter? = null
    private var mSelectedAP: APcnRangerScanModel? = null
    /**
     * Set to true only when the last reported SM state equals "CONNECTED", ignoring case.
     */
    private val isConnected = AtomicBoolean()

    var scanList: List<APcnRangerScanModel> = ArrayList()
    var tag: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TAG = ScanResultAPcnRanger::class.java.simpleName

        setContentView(R.layout.activity_scan_pmpap_result)
        setupTextViewClicks()

        val recyclerView = findViewById(R.id.apResultList) as RecyclerView
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Starts empty; rows arrive later through setDataList from generateAPListFromDB.
        adapter = ResultAdapter(ArrayList())
        recyclerView.adapter = adapter

        // Must be non-null when ReadResultFromSM is true, because readScanAPResultFromSM passes it
        // with a non-null assertion.
        tag = intent.extras?.get("TowerTag") as String?

        if (intent.getBooleanExtra("ReadResultFromSM", false)) {
            readScanAPResultFromSM()
        } else {
            generateAPListFromDB()
        }

    }

    private fun generateAPListFromDB(){
        val dbTable = APcnRangerScanResultTable()
        // This local scanList shadows the scanList property, so the property is not updated. The
        // ordering argument puts the strongest RSRP first.
        val scanList = dbTable.getScansBySummary(installSummary.dbID, "RSRP desc " )
        adapter?.setDataList(scanList)
    }

    private fun readScanAPResultFromSM() {
        // The dialog stays up until the fragment calls stopProgress or stopProgressWithError.
        startProgressDialog("Fetching AP result from SM")
        val fragment = RangerScanResultFragment.newInstance(tag!!, installSummary.dbID)

        supportFragmentManager.beginTransaction()
                .add(fragment, "RangerScanResultFragment")
                .commit()

        // Results come back asynchronously through onApScanCompleted, not from this call.
        fragment.getApDetectedCount()
    }

    override fun onNextButtonInflated(nextButton: Button?) {
        nextButton!!.setText(R.string.continue_)
        // Hidden because selection happens on the cards themselves or through each card's prefer
        // button.
        nextButton.visibility = View.GONE
    }

    override fun onNextButtonClicked(v: View?) {
        selectAP()
    }

    override fun onSMStateChanged(newState: String?, smType: SMType?) {
        super.onSMStateChanged(newState, smType)
        isConnected.set("CONNECTED".equals(newState, ignoreCase = true))
    }

    /**
     * Dismisses the dialog whatever isSuccess says.
     */
    override fun stopProgress(isSuccess: Boolean) {
        stopProgressDialog()
    }

    override fun stopProgressWithError(errorMsg: String?) {
        stopProgressDialog()
        // A null message just closes the dialog, with no toast.
        if (errorMsg != null) {
            Toast.makeText(applicationContext, errorMsg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onApScanCompleted(apScanResultList: ArrayList<APcnRangerScanModel>) {
        // The results are stored first and then re-read, so this path shows the same
        // RSRP-descending order as the database path.
        APcnRangerScanResultTable().bulkInsert(apScanResultList)
        generateAPListFromDB()
    }

    /**
     * Single-selection list. lastCheckedPosition marks the highlighted card, and each click
     * redraws every row.
     */
    private inner class ResultAdapter(data: List<APcnRangerScanModel>) : RecyclerView.Adapter<ResultAdapter.Holder>() {

        private var list: List<APcnRangerScanModel>?
        private val colorWhite: Int
        private val colorGray: Int
        /**
         * RecyclerView.NO_POSITION means no card is highlighted.
         */
        private var lastCheckedPosition: Int = 0
        /**
         * Number of distinct tower values in the constructor data only; setDataList does not
         * recompute it. All null towers count together as one value.
         */
        private var tagCount: Int = 0

        init {
            colorGray = ContextCompat.getColor(this@ScanResultAPcnRanger, R.color.light_gray)
            colorWhite = ContextCompat.getColor(this@ScanResultAPcnRanger, R.color.white)
            lastCheckedPosition = RecyclerView.NO_POSITION
            list = ArrayList()
            (list as ArrayList<APcnRangerScanModel>).addAll(data)
            val towerSet: HashSet<String?> = HashSet()
            list!!.forEach { model ->
                towerSet.add(model.tower)
            }
            InstallerLog.d(TAG, "TAGs: $towerSet")
            tagCount = towerSet.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_scan_ap_result_cnranger, parent, false)
            return Holder(view)
        }

        override fun getItemCount(): Int {
            return if (list == null) 0 else list!!.size
        }

        fun setDataList(data: List<APcnRangerScanModel>) {
            // Keeps the caller's list reference instead of copying it.
            list = data
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val apScan = list!![position]

            holder.txtPCI.text = "PCI : " + apScan.pci
            holder.txtPLMN.text = "PLMN : " + apScan.plmn
            holder.txtFrequency.text = getString(R.string.ap_frequency_bandwidth_units, apScan.frequency, apScan.bandwidth)
            holder.txtSignal.text = apScan.RSRQ
            holder.txtTag.text = apScan.tower
            // RSRP is stored as text and parsed here; text that is not a number makes
            // Float.valueOf throw NumberFormatException.
            setSignalRes(holder.imgSignal, java.lang.Float.valueOf(apScan.RSRP))
            // The highlighted card is raised and gray with no bottom padding; every other card is
            // white with 10 of bottom padding.
            if (position == lastCheckedPosition) {
                holder.cardView.cardElevation = 16f
                holder.cardView.setCardBackgroundColor(colorGray)
                holder.cardView.setContentPadding(0, 0, 0, 0)

            } else {
                holder.cardView.cardElevation = 8f
                holder.cardView.setCardBackgroundColor(colorWhite)
                holder.cardView.setContentPadding(0, 0, 0, 10)
            }
        }

        private inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

            var cardView: CardView = itemView.findViewById(R.id.card)
            var txtPLMN: TextView = itemView.findViewById(R.id.txtPLMN)
            var txtPCI: TextView = itemView.findViewById(R.id.txtPCI)
            var imgSignal: ImageView = itemView.findViewById(R.id.imgSignal)
            var txtSignal: TextView = itemView.findViewById(R.id.txtSignal)
            var txtFrequency: TextView = itemView.findViewById(R.id.txtFrequency)
            var txtTag: TextView = itemView.findViewById(R.id.txtTag)
            var buttonLayout: LinearLayout = itemView.findViewById(R.id.buttonLayout)
            var buttonPrefer: Button = itemView.findViewById(R.id.btnPrefer)

            init {
                itemView.setOnClickListener(this)
                buttonPrefer.setOnClickListener(this)
            }

            override fun onClick(v: View?) {
                // The position is NO_POSITION while the holder is detached or its data is
                // changing, so such clicks are dropped.
                if (adapterPosition == RecyclerView.NO_POSITION) return
                // The prefer button picks this row's AP and finishes at once, whichever card is
                // highlighted.
                if (v!!.id == R.id.btnPrefer) {
                    mSelectedAP = list!![adapterPosition]
                    selectAP()
                } else {
                    // Tapping the highlighted card again clears the selection and sets the next
                    // button back to its plain text.
                    if (adapterPosition == lastCheckedPosition) {
                        lastCheckedPosition = RecyclerView.NO_POSITION
                        mSelectedAP = null
                        btnNext.setText(R.string.continue_)
                    } else {
                        lastCheckedPosition = adapterPosition
                        val apScan = list!![lastCheckedPosition]
                        mSelectedAP = apScan
                        InstallerLog.d(TAG, "selected AP: " + apScan.plmn)
                        btnNext.setText(R.string.btn_preferred)
                    }
                }
                // The whole list is refreshed so the previously highlighted card is redrawn
                // unhighlighted as well.
                notifyDataSetChanged()
            }
        }
    }

    private fun selectAP() {
        // With no selection the result is still RESULT_OK, but the intent has no "AP" extra; the
        // toast tells the user that the connection will be chosen automatically.
        if (mSelectedAP == null) {
            Toast.makeText(applicationContext, "AP will be connected automatically", Toast.LENGTH_LONG).show()
        }
        val intent = Intent()
        if (mSelectedAP != null) {
            intent.putExtra("AP", mSelectedAP)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun setupTextViewClicks() {
        val txtRestart = findViewById(R.id.txtRestart) as TextView
        val ss = SpannableString(getString(R.string.hint_restart_ap_eval))

        val restartScan = object : ClickableSpan() {
            override fun onClick(view: View) {
                InstallerLog.d(ScanResultAPePMP.TAG, "Restart AP scan clicked")
                restartApScan()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                setupLinkTextColors(ds)
            }
        }
        // The link runs from the first "Restart" in the string to its end. If the string has no
        // "Restart", indexOf returns -1 and setSpan throws.
        ss.setSpan(restartScan, ss.indexOf("Restart"), ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        txtRestart.text = ss
        // Without LinkMovementMethod, the ClickableSpan would never receive taps.
        txtRestart.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun restartApScan() {
        // The "ScanResult" flag lets the caller tell a restart request apart from an AP selection,
        // since both return RESULT_OK.
        setResult(Activity.RESULT_OK, Intent().putExtra("ScanResult", true))
        finish()
    }

    /**
     * Maps RSRP to bar icons: above -55 gives 4 bars, -65 to -55 gives 3, -75 to -65 gives 2, and
     * -75 or below gives 1, with each band's upper bound inclusive. For example, -60 fails the
     * first three tests and passes signal <= -55, giving ic_signal_3. The last else is reached
     * only for NaN, which shows 4 bars.
     */
    fun setSignalRes(img: ImageView, signal: Float) {
        val resource: Int
        if (signal > -55)
            resource = R.drawable.ic_signal_4
        else if (signal <= -75)
            resource = R.drawable.ic_signal_1
        else if (signal <= -65)
            resource = R.drawable.ic_signal_2
        else if (signal <= -55)
            resource = R.drawable.ic_signal_3
        else
            resource = R.drawable.ic_signal_4
        img.setImageResource(resource)
    }
}
