/*
 * Parcelable pair of an MSN and its SIM count, both stored as strings as read from intent extras.
 */
package com.dallator.cnArcher.features.cnRanger

import android.os.Parcelable

import com.dallator.cnArcher.base.db.model.BaseModel
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CnRangerSimData(val msn: String, val simCount: String) : BaseModel(), Parcelable
