/*
 * Carries a current and best signal reading as a Parcelable pair of floats, so the pair can travel
 * inside Bundles and Intents.
 */
package com.dallator.cnArcher.features.alignment

import android.os.Parcel
import android.os.Parcelable
import com.dallator.cnArcher.base.db.model.BaseModel

/**
 * Model class to pass around the current and best dBm values.
 */
data class AlignValues(val currentDbm: Float, val bestDbm: Float) : BaseModel() {

    /**
     * Writes currentDbm and then bestDbm; createFromParcel reads them back in that same order, so
     * both methods must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(currentDbm)
        parcel.writeFloat(bestDbm)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlignValues> = object : Parcelable.Creator<AlignValues> {
            override fun createFromParcel(source: Parcel): AlignValues {
                // Kotlin evaluates arguments left to right, so the first float read becomes
                // currentDbm and the second becomes bestDbm.
                return AlignValues(
                    source.readFloat(), source.readFloat()
                )
            }

            override fun newArray(size: Int): Array<AlignValues?> {
                return arrayOfNulls(size)
            }
        }
    }
}
