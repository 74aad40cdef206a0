/*
 * Holds one site's identifiers and coordinates, plus a mutable distance that defaults to 0 and is
 * the value SiteComparator sorts on. The class is parcelable and a BaseModel.
 */
package com.dallator.cnArcher.features.cnPilot

import android.location.Location
import android.os.Parcelable

import com.dallator.cnArcher.base.db.model.BaseModel
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Site(val mcid: String = "",
                val nid: String,
                val tid: String,
                val latitude: Double,
                val longitude: Double,
                var distance: Float = 0f) : BaseModel(), Parcelable {

    /**
     * The Location is built once, on first access, from the constructor coordinates. It is left
     * out of the parcel, so an unparcelled copy builds its own on first use.
     */
    @IgnoredOnParcel
    val location: Location by lazy {
        Location("GPS").apply {
            latitude = this@Site.latitude
            longitude = this@Site.longitude
        }
    }
}
