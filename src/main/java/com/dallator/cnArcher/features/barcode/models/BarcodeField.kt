package com.dallator.cnArcher.features.barcode.models

import android.os.Parcel
import android.os.Parcelable

/**
 * One scanned value as the result sheet lists it, under its label.
 */
data class BarcodeField(val label: String, val value: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(label)
        parcel.writeString(value)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BarcodeField> {
        override fun createFromParcel(parcel: Parcel) = BarcodeField(parcel.readString() ?: "", parcel.readString() ?: "")

        override fun newArray(size: Int) = arrayOfNulls<BarcodeField>(size)
    }
}
