/*
 * Shows the barcodes found by a scan as a list in a bottom sheet and acts on the one the user
 * taps. show() packs the field list and mode into the arguments. onCreateView reads them back and
 * wires BarcodeFieldAdapter's select callback to sendResult. A non-zero mode returns the raw value
 * to the hosting activity as its result, while mode 0 routes it to a work order, a settings import
 * or a claim screen, or rejects it with a toast. Any dismissal sets the activity-scoped
 * WorkflowModel back to DETECTING.
 */
package com.dallator.cnArcher.features.barcode

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dallator.cnArcher.R
import com.dallator.cnArcher.extensions.showToast
import com.dallator.cnArcher.features.barcode.detection.BarcodeFieldAdapter
import com.dallator.cnArcher.features.barcode.models.BarcodeField
import com.dallator.cnArcher.features.barcode.models.WorkflowModel
import com.dallator.cnArcher.features.barcode.models.WorkflowState
import com.dallator.cnArcher.features.cnPilot.ClaimActivity
import com.dallator.cnArcher.features.settings.CnArcherSettings
import com.dallator.cnArcher.features.workorder.NewWorkOrderActivity
import com.dallator.cnArcher.features.workorder.WorkOrder
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import org.json.JSONException
import org.json.JSONObject

/**
 * A bottom sheet to show barcode result.
 */
class BarcodeResultFragment : BottomSheetDialogFragment() {

    /**
     * Activity-scoped model: ViewModelProviders.of(activity) returns the same WorkflowModel
     * instance the scan activity got for itself.
     */
    private var workflowModel: WorkflowModel? = null
    /**
     * Copied from the MODE argument. 0 routes the scanned value inside the app, and any other
     * value hands it back to the caller as the activity result.
     */
    private var mode : Int = 0

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        val view = layoutInflater.inflate(R.layout.barcode_bottom_sheet, viewGroup)

        val arguments = arguments
        // Missing arguments or a missing MODE key both give 0, the in-app routing mode.
        mode = arguments?.getInt(MODE, 0) ?: 0
        val barcodeFieldList: ArrayList<BarcodeField>
        // Without a list the sheet still opens, just with an empty recycler view.
        if (arguments != null && arguments.containsKey(ARG_BARCODE_FIELD_LIST)) {
            barcodeFieldList = arguments.getParcelableArrayList<BarcodeField>(ARG_BARCODE_FIELD_LIST) ?: ArrayList()
        } else {
            Log.e(TAG, "No barcode field list passed in!")
            barcodeFieldList = ArrayList()
        }

        val recyclerView = view.findViewById<RecyclerView>(R.id.barcode_field_recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // A tap on a row passes that field's value to sendResult.
        recyclerView.adapter = BarcodeFieldAdapter(
            barcodeFieldList,
            object : BarcodeFieldAdapter.BarcodeSelectListener {
                override fun onBarcodeSelected(value: String) {
                    sendResult(value)
                }
            }
        )

        val activity = activity
        if (activity != null) {
            workflowModel = ViewModelProviders.of(activity)[WorkflowModel::class.java]
        }

        return view
    }

    /**
     * This runs on every dismissal, including the dismiss() calls for unsupported values, so the
     * shared state returns to DETECTING and the scanner is no longer held in DETECTED.
     */
    override fun onDismiss(dialog: DialogInterface) {
        val activity = activity
        if (activity != null) {
            val viewModel = ViewModelProviders.of(activity)[WorkflowModel::class.java]
            viewModel.workflowState = WorkflowState.DETECTING
        }
        super.onDismiss(dialog)
    }

    fun sendResult(value : String)
    {
        var activity = activity
        if (activity != null) {
            // With a non-zero mode, the raw string goes back as the "ScanResult" extra with
            // RESULT_OK and the scan activity closes.
            if (mode != 0) {
                activity.setResult(Activity.RESULT_OK,Intent().putExtra("ScanResult",value))
                activity.finish()
            } else {
                try {
                    val json = JSONObject(value)
                    // getString throws JSONException when "type" is absent, so JSON without it
                    // falls into the catch branch just like non-JSON text.
                    val type = json.getString("type")
                    // For example, {"type":"cnArcherWO",...} is turned into a WorkOrder and opened
                    // in NewWorkOrderActivity, and the scan activity is finished.
                    if (type == "cnArcherWO") {
                        val wo = WorkOrder.createFromJSON(JSONObject(value))
                        var i = Intent(activity, NewWorkOrderActivity::class.java).putExtra("WorkOrder",wo).putExtra("ScanResult",true)
                        activity.startActivity(i)
                        activity.finish()
                    } else if (type == "cnArcherConf") {
                        // The configuration is forwarded as the raw JSON string under
                        // "ImportConfig" and is not parsed here.
                        val i = Intent(activity, CnArcherSettings::class.java).putExtra("ImportConfig",value).putExtra("ScanResult",true)
                        activity.startActivity(i)
                        activity.finish()
                    } else {
                        // Unknown types keep the scanner open: the sheet is dismissed, and
                        // onDismiss resets detection.
                        activity.showToast("Not Supported by App")
                        dismiss()
                    }
                } catch (ex : JSONException) {
                    // Not JSON: a 12-character value starting with "W" is treated as a claim code
                    if (value.length == 12 && value.startsWith("W")) {
                        activity.startActivity(ClaimActivity.newIntent(activity, value))
                        activity.finish()
                    }
                    else {
                        activity.showToast("Not Supported by App")
                        dismiss()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "BarcodeResultFragment"
        private const val ARG_BARCODE_FIELD_LIST = "arg_barcode_field_list"
        private const val MODE = "Mode"

        /**
         * Puts the fields and mode in the fragment arguments and shows the sheet under TAG, so
         * dismiss(fragmentManager) can find it later.
         */
        fun show(
            fragmentManager: FragmentManager,
            barcodeFieldArrayList: ArrayList<BarcodeField>,
            mode : Int
        ) {
            val barcodeResultFragment =
                BarcodeResultFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList(ARG_BARCODE_FIELD_LIST, barcodeFieldArrayList)
            bundle.putInt(MODE, mode)
            barcodeResultFragment.arguments = bundle
            barcodeResultFragment.show(fragmentManager, TAG)
        }

        /**
         * Does nothing when no fragment is registered under TAG.
         */
        fun dismiss(fragmentManager: FragmentManager) {
            val barcodeResultFragment =
                fragmentManager.findFragmentByTag(TAG) as BarcodeResultFragment?
            barcodeResultFragment?.dismiss()
        }
    }
}
