/*
 * Runs a spectrum analysis screen: pressing the next button shows the progress view and either
 * parses a bundled XML sample in demo mode or calls the fragment's start. In demo mode, the asset
 * goes through parsingXml into Freq objects, is paired and averaged into SpectrumData rows, and
 * replaces the SpectrumTable contents before stopProgress runs. stopProgress reads the table back
 * into a stacked bar chart; stopProgressWithError shows a message instead. The inProgress flag
 * links onNextButtonClicked, the stop callbacks and onSMStateChanged, so state updates cannot
 * re-enable the start button during a run. initChart runs after setContentView because chart is a
 * view of the inflated layout.
 */
package com.dallator.cnArcher.features.spectrum

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button

import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.BaseDrawerActivity
import com.dallator.cnArcher.database.SpectrumTable
import com.dallator.cnArcher.model.SMType
import com.dallator.cnArcher.utils.DialogUtil
import com.dallator.cnArcher.utils.Utility
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.StackedValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter

import java.io.IOException
import java.io.Serializable

import kotlinx.android.synthetic.main.activity_spectrum_analysis.*

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class SpectrumActivity : BaseDrawerActivity() {

    companion object {
        /**
         * Builds the launch intent, passing the SMType as a Serializable extra under "SM_TYPE".
         */
        fun newIntent(context: Context, smType: SMType) =
            Intent(context, SpectrumActivity::class.java)
                .putExtra("SM_TYPE", smType as Serializable)
    }

    /**
     * True from a start press until a stop callback runs; while it is set, onSMStateChanged leaves
     * the start button disabled.
     */
    private var inProgress = false

    private val fragment: PMPSpectrumFragment by lazy {
        when (smType) {
            SMType.PMP -> (supportFragmentManager.findFragmentByTag(PMPSpectrumFragment::class.java.simpleName) as? PMPSpectrumFragment)
                ?: PMPSpectrumFragment.newInstance()
            else -> TODO("unimplemented")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spectrum_analysis)
        when (smType) {
            // The fragment is added without a container view, tagged with its class name so the
            // lazy lookup above finds it again.
            SMType.PMP -> if (!fragment.isAdded) {
                supportFragmentManager.beginTransaction().add(fragment, PMPSpectrumFragment::class.java.simpleName).commit()
            }
            else -> DialogUtil.alert(this, R.string.err_ePMP, DialogInterface.OnClickListener { _, _ -> finish() })
        }

        // Only styles the chart; data is attached later by setChartData.
        initChart()
    }

    // Demo mode: reads sample spectrum data from the bundled asset
    private fun parseXml() {
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            val ims = applicationContext.assets.open("spectrum_analysis.xml")
            // use closes the asset stream even when parsing throws.
            val xmlDatas: ArrayList<Freq>? = ims.use {
                parser.setInput(it, null)
                parsingXml(parser)
            }
            val result = ArrayList<SpectrumData>()
            var i = 0
            // Entries come in pairs; the two readings are combined into one data point
            while (i < xmlDatas!!.size) {
                val firstFreq = xmlDatas[i]
                val secondFreq = xmlDatas[i + 1]
                // The label is the text before the first space of the first entry's f attribute,
                // e.g. "12.5 x" gives "12.5", which is then formatted with Utility.decimalFormat.
                val frequency = firstFreq.f.split(" ").toTypedArray()[0]
                val formatFrequency = Utility.decimalFormat.format(frequency.toFloat())
                // A pair with a non-numeric value is skipped, but i still advances by 2, so later
                // pairs stay aligned.
                try {
                    // Each level is shifted by +100 to fit the chart's 0..100 left axis, whose
                    // formatter subtracts 100 again; e.g. averages of -70 and -60 become 30 and
                    // 40, which average to 35 and show as -65.0.
                    val avg1 = firstFreq.avg.toFloat() + 100
                    val avg2 = secondFreq.avg.toFloat() + 100
                    val max1 = firstFreq.max.toFloat() + 100
                    val max2 = secondFreq.max.toFloat() + 100
                    val avg = (avg1 + avg2) / 2
                    val max = (max1 + max2) / 2
                    result.add(SpectrumData(formatFrequency, avg, max))
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                }
                i += 2
            }

            var log = ""
            xmlDatas!!.forEach { log += "avg : ${it.avg} f : ${it.f} instant : ${it.instant}max : ${it.max}\n" }

            // Old rows are deleted first, so the chart shows only this run's results.
            val table = SpectrumTable()
            table.deleteAll()
            table.bulkInsert(result)
            // Reached only when parsing and the table write both finish; the catch blocks below
            // just print the stack trace.
            stopProgress(true)
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Walks pull events until END_DOCUMENT: the list is created at START_DOCUMENT, each Freq start
     * tag copies its four attributes into a new Freq, and the matching end tag appends it. The
     * start-tag check is case-sensitive, but the end-tag check ignores case.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parsingXml(parser: XmlPullParser): ArrayList<Freq>? {
        var xmlDatas: ArrayList<Freq>? = null
        var current: Freq? = null
        // Read before the first next() so that the initial START_DOCUMENT event creates the list.
        var eventType = parser.eventType
        var name: String? = null
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_DOCUMENT -> xmlDatas = ArrayList()
                XmlPullParser.START_TAG -> {
                    name = parser.name

                    if (name == "Freq") {
                        current = Freq()

                        current.avg = parser.getAttributeValue(null, "avg")
                        current.f = parser.getAttributeValue(null, "f")
                        current.instant = parser.getAttributeValue(null, "instant")
                        current.max = parser.getAttributeValue(null, "max")
                    }
                }
                XmlPullParser.END_TAG -> {
                    name = parser.name
                    if (name.equals("Freq", ignoreCase = true) && current != null) {
                        xmlDatas!!.add(current)
                    }
                }
            }
            eventType = parser.next()
        }
        return xmlDatas
    }

    private fun initChart() {
        chart.description.isEnabled = false
        chart.setFitBars(true)
        chart.setDrawBarShadow(false)
        chart.setPinchZoom(false)
        chart.axisRight.isEnabled = false
    }

    /**
     * Locks the button and shows the progress child before work begins; demo parsing runs
     * synchronously on this thread and calls stopProgress itself.
     */
    override fun onNextButtonClicked(v: View) {
        btnNext.isEnabled = false
        flipper.displayedChild = 1
        inProgress = true

        if (isDemoMode()) {
            parseXml()
        } else {
            fragment.start()
        }
    }

    /**
     * The button starts disabled; onSMStateChanged enables it once a PMP state change arrives
     * while no run is in progress.
     */
    override fun onNextButtonInflated(button: Button) {
        button.setText(R.string.start_spectrum_analysis)
        button.isEnabled = false
    }

    override fun onSMStateChanged(newState: String, smType: SMType) {
        super.onSMStateChanged(newState, smType)
        if (smType == SMType.PMP && !inProgress) {
            btnNext.isEnabled = true
        }
    }

    /**
     * Each row becomes one stacked bar at x = index, with avg at the bottom and max − avg on top,
     * so the stack reaches max; e.g. avg 35 and max 50 give segments of 35 and 15. The labels list
     * is indexed the same way.
     */
    private fun setChartData() {
        val dataList = SpectrumTable().getAll()

        val labels = ArrayList<String>()
        val entries = ArrayList<BarEntry>()
        dataList.forEachIndexed { index, data ->
            labels.add(data.frequency)
            entries.add(BarEntry(index.toFloat(), floatArrayOf(data.avg, data.max - data.avg), data))
        }
        chart.xAxis.run {
            position = XAxis.XAxisPosition.BOTTOM
            axisMinimum = 0f
            granularity = 1f
            isGranularityEnabled = true
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    val i = value.toInt()
                    // Axis values outside the label range get an empty label.
                    return if (i in 0 until labels.size) labels[i] else ""
                }
            }
        }

        chart.axisLeft.run {
            axisMinimum = 0f
            // The fixed 0..100 range matches stored levels, which were shifted by +100.
            axisMaximum = 100f
            granularity = 1f
            isGranularityEnabled = true
            // Stored values are shifted by +100; labels show the original level
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return (value - 100).toString()
                }
            }
        }

        val set = BarDataSet(entries, "")
        set.setColors(Color.BLUE, Color.GREEN)
        set.stackLabels = arrayOf("AVG", "MAX")

        val data = BarData(set)
        data.setValueTextSize(10f)
        // The override returns an empty string for each stacked bar's label.
        data.setValueFormatter(object : StackedValueFormatter(false, "", 1) {
            override fun getBarStackedLabel(value: Float, barEntry: BarEntry): String =
                ""
        })
        chart.data = data
    }


    /**
     * Both stop callbacks switch to the UI thread, return the flipper to its first child,
     * re-enable the button and clear inProgress; only this one reloads the chart from the table.
     */
    override fun stopProgress(isSuccess: Boolean) {
        runOnUiThread {
            setChartData()
            flipper.displayedChild = 0
            btnNext.isEnabled = true
            inProgress = false
        }
    }

    /**
     * Shows the error message instead of redrawing the chart, which keeps the previous data.
     */
    override fun stopProgressWithError(errorMsg: String) {
        runOnUiThread {
            showSnackbar(errorMsg)
            flipper.displayedChild = 0
            btnNext.isEnabled = true
            inProgress = false
        }
    }
}
