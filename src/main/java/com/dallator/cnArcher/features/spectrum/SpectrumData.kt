/*
 * Holds one chart point, a frequency label with its average and maximum levels, which is stored
 * through SpectrumTable and can be written to a Parcel.
 */
package com.dallator.cnArcher.features.spectrum

import android.os.Parcel
import android.os.Parcelable

import com.dallator.cnArcher.base.db.model.BaseModel

data class SpectrumData(
    val frequency: String,
    val avg: Float,
    val max: Float) : BaseModel() {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(frequency)
        parcel.writeFloat(avg)
        parcel.writeFloat(max)
    }

    companion object CREATOR : Parcelable.Creator<SpectrumData> {
        /**
         * Reads the fields in the order writeToParcel writes them: frequency, avg, max.
         */
        override fun createFromParcel(source: Parcel): SpectrumData {
            return SpectrumData(
                source.readString(),
                source.readFloat(),
                source.readFloat())
        }

        override fun newArray(size: Int): Array<SpectrumData?> {
            return arrayOfNulls(size)
        }
    }
}
