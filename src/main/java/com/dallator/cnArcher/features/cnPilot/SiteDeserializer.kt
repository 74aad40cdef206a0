/*
 * Gson adapter that builds a Site from a JSON object. The object must have string fields mcid, nid
 * and tid, and a loc object holding a coordinates array. Distance is left at its default of 0.
 */
package com.dallator.cnArcher.features.cnPilot

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

class SiteDeserializer : JsonDeserializer<Site> {

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Site {

        // The cast throws if the element is not an object. A missing key makes get return null, so
        // the following asString or asJsonObject call fails with a NullPointerException.
        val obj = json as JsonObject
        val mcid = obj["mcid"].asString
        val nid = obj["nid"].asString
        val tid = obj["tid"].asString

        // Coordinates are stored as [longitude, latitude]
        val loc = obj["loc"].asJsonObject
        val coordinates = loc["coordinates"].asJsonArray
        // For example, [12.5, 41.9] gives longitude 12.5 and latitude 41.9. An array with fewer
        // than two elements throws here.
        val lon = coordinates[0].asDouble
        val lat = coordinates[1].asDouble

        return Site(mcid = mcid, nid = nid, tid = tid, latitude = lat, longitude = lon)
    }
}
