/*
 * Packs one scan row into eight values, seven strings plus the summary id, and rebuilds it from a
 * Parcel through CREATOR. Readings stay as the text they arrived as, so rsrp and rsrq are not
 * parsed into numbers here.
 */
package com.dallator.cnArcher.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One AP found by a cnRanger SM scan, kept per install summary; travels as the intent extra "AP".
 */
data class APcnRangerScanModel(val plmn: String,
                               val frequency: String,
                               val bandwidth: String,
                               val rsrp: String,
                               val rsrq: String,
                               val summaryID: Int,
                               val tower: String,
                               val pci: String) : Parcelable {
    /**
     * Upper-case aliases that return the same stored strings as rsrp and rsrq.
     */
    val RSRP: String get() = rsrp
    val RSRQ: String get() = rsrq

    /**
     * Written in constructor order; CREATOR reads them back in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(plmn)
        parcel.writeString(frequency)
        parcel.writeString(bandwidth)
        parcel.writeString(rsrp)
        parcel.writeString(rsrq)
        // summaryID is the only Int and sits sixth. Moving any write shifts every later read in
        // createFromParcel.
        parcel.writeInt(summaryID)
        parcel.writeString(tower)
        parcel.writeString(pci)
    }

    /**
     * 0 because the object holds no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<APcnRangerScanModel> = object : Parcelable.Creator<APcnRangerScanModel> {
            // The properties are non-null types, so a parcel written by writeToParcel has every
            // string. The !! turns a mismatched parcel into an exception.
            override fun createFromParcel(source: Parcel) = APcnRangerScanModel(
                    source.readString()!!, source.readString()!!, source.readString()!!, source.readString()!!,
                    source.readString()!!, source.readInt(), source.readString()!!, source.readString()!!)

            // Slots start null until the platform fills them.
            override fun newArray(size: Int): Array<APcnRangerScanModel?> = arrayOfNulls(size)
        }
    }
}
