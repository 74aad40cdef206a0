/*
 * Holds one device's claim details and turns them into display text or an Android Parcel.
 * toReadable builds labeled lines from localized strings that it fetches through the application
 * context, so that context must exist when it runs. writeToParcel and CREATOR must keep the same
 * order of fourteen values. Status is stored by enum name and restored with valueOf. The
 * four-argument constructor turns the raw device type into a cnPilot model name through getModel.
 */
package com.dallator.cnArcher.features.cnPilot

import android.os.Parcel
import android.os.Parcelable

import com.dallator.cnArcher.CambiumApplication
import com.dallator.cnArcher.R
import com.dallator.cnArcher.base.db.model.BaseModel

data class ClaimedDevice(val msn: String, val mac: String, var model: String, var status: Status = Status.NOT_CLAIMED,
                         var name: String = "",
                         var mcid: String = "", var msp: String = "",
                         var network: String = "default",
                         var site: String = "", var latitude: Double = 0.0, var longitude: Double = 0.0,
                         var comment: String = "",
                         var startTS: Long = System.currentTimeMillis(), var endTS: Long = 0) : BaseModel(), Parcelable {

  // Maps the raw device type to its cnPilot model name
  constructor(msn: String, mac: String, model: String, status: Status) : this(msn, mac, model, status, "") {
    // Overwrites the raw type that the primary constructor stored in model; for example "Lila"
    // becomes "cnPilot E".
    this.model = getModel(model)
  }

  fun toReadable(): String {
    return with(StringBuilder()) {
      append(getString(R.string.device_msn))
      append(COLON)
      append(msn)
      append("\n")

      append(getString(R.string.device_mac))
      append(COLON)
      append(mac)
      append("\n")

      append(getString(R.string.device_model))
      append(COLON)
      append(model)
      append("\n")

      // The MSP line is left out entirely when msp is empty or whitespace, whereas a blank site
      // still gets its line, showing the no_site placeholder.
      if (msp.isNotBlank()) {
        append(getString(R.string.msp))
        append(COLON)
        append(msp)
        append("\n")
      }

      append(getString(R.string.network)).append(COLON).append(network).append("\n")
      append(getString(R.string.site)).append(COLON).append(if (site.isBlank()) getString(R.string.no_site) else site).append("\n")
      append(getString(R.string.location)).append(COLON).append(latitude).append(", ").append(longitude).append("\n")
      // Status is appended through its toString, which for an enum gives the constant's name
      // unless Status overrides it.
      append(getString(R.string.cnmaestro)).append(COLON).append(status).append("\n")
    }.toString()
  }

  companion object {
    const val COLON = " : "
    const val C3VOIP = "C3VoIP"
    const val LILA = "Lila"
    const val SAGE = "Sage"
    const val GAMBIT = "Gambit"

    const val cnPilotRModel = "cnPilot R"
    const val cnPilotEModel = "cnPilot E"

    @JvmField val CREATOR: Parcelable.Creator<ClaimedDevice> = object : Parcelable.Creator<ClaimedDevice> {
      override fun createFromParcel(parcel: Parcel) = with(parcel) {
        // Reads values in exactly the order writeToParcel writes them; Status.valueOf throws if
        // the stored name matches no constant.
        ClaimedDevice(readString(), readString(), readString(), Status.valueOf(readString()), readString(),
            readString(), readString(), readString(), readString(), readDouble(), readDouble(), readString(),
            readLong(), readLong())
      }

      override fun newArray(size: Int) = arrayOfNulls<ClaimedDevice>(size)
    }

  }

  private fun getModel(type: String): String {
    // C3VoIP maps to cnPilot R, and Lila, Sage and Gambit map to cnPilot E; any other type, for
    // example an unknown string, passes through unchanged.
    return when (type) {
      C3VOIP -> cnPilotRModel
      LILA, SAGE, GAMBIT -> cnPilotEModel
      else -> type
    }
  }

  private fun getString(resId: Int): String {
    return CambiumApplication.getAppContext().getString(resId)
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    with(parcel) {
      writeString(msn)
      writeString(mac)
      writeString(model)
      writeString(status.name)

      writeString(name)
      writeString(mcid)
      writeString(msp)

      writeString(network)
      writeString(site)
      writeDouble(latitude)
      writeDouble(longitude)

      writeString(comment)

      writeLong(startTS)
      writeLong(endTS)
    }
  }

  override fun describeContents() = 0
}
