/*
 * Shows a fixed list of BarcodeField entries as label/value rows in a RecyclerView and reports the
 * value of a tapped row to a BarcodeSelectListener. Each row is inflated from the barcode_field
 * layout, filled by its holder from the list entry at the bound position, and its click goes
 * through the adapter's selectValue to the listener.
 */
package com.dallator.cnArcher.features.barcode.detection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dallator.cnArcher.R
import com.dallator.cnArcher.base.logger.Log
import com.dallator.cnArcher.features.barcode.models.BarcodeField

class BarcodeFieldAdapter(private val barcodeFieldList: List<BarcodeField>,
                          private val listener: BarcodeSelectListener
) :
    RecyclerView.Adapter<BarcodeFieldAdapter.BarcodeFieldViewHolder>() {

    /**
     * Declared inner so the click handler can reach the enclosing adapter's selectValue and
     * listener.
     */
    inner class BarcodeFieldViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val labelView: TextView = view.findViewById(R.id.barcode_field_label)
        private val valueView: TextView = view.findViewById(R.id.barcode_field_value)

        fun bindBarcodeField(barcodeField: BarcodeField) {
            labelView.text = barcodeField.label
            valueView.text = barcodeField.value
            // The click listener is set again on every bind because holders are recycled, so a tap
            // always reports the value of the entry currently shown.
            view.setOnClickListener {
                Log.v("Adapter", "Clicked: ${barcodeField.label}")
                selectValue(barcodeField.value)
            }
        }
    }

    interface BarcodeSelectListener {
        fun onBarcodeSelected(value: String)
    }

    fun selectValue(value: String) {
        listener.onBarcodeSelected(value)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BarcodeFieldViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the row view itself; parent is
        // passed only so the layout params resolve.
        val view = inflater.inflate(R.layout.barcode_field, parent, false)
        return BarcodeFieldViewHolder(view)
    }

    override fun onBindViewHolder(holder: BarcodeFieldViewHolder, position: Int) {
        holder.bindBarcodeField(barcodeFieldList[position])
    }

    override fun getItemCount(): Int {
        return barcodeFieldList.size
    }
}
