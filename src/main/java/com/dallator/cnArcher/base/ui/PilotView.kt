/*
 * A card view that shows a device thumbnail with a model name and a MAC address, all read from the
 * model, mac and show XML attributes. showDevice switches the text and Wi-Fi views between visible
 * and gone. Each method looks up its views by id on every call instead of keeping fields.
 */
package com.dallator.cnArcher.base.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.dallator.cnArcher.R

class PilotView(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {

    init {
        val attr = context.obtainStyledAttributes(attrs, R.styleable.PilotView, 0, 0)

        val model = attr.getString(R.styleable.PilotView_model)
        val mac = attr.getString(R.styleable.PilotView_mac)
        // The default is false, so the model, MAC and Wi-Fi views start hidden unless the layout
        // sets show.
        val show = attr.getBoolean(R.styleable.PilotView_show, false)
        attr.recycle()

        LayoutInflater.from(context).inflate(R.layout.view_pilot, this, true)
        findViewById<TextView>(R.id.txtModel).text = model
        findViewById<TextView>(R.id.txtMAC).text = mac

        showDevice(show)
    }

    /**
     * In both branches the AP image is set to the same drawable, so only the visibility of the
     * other three views depends on show.
     */
    fun showDevice(show: Boolean) {

        if (show) {
            findViewById<ImageView>(R.id.imgAP).setImageResource(R.drawable.ic_ap_thumb)
            findViewById<TextView>(R.id.txtModel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtMAC).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.imgWiFi).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.imgAP).setImageResource(R.drawable.ic_ap_thumb)
            // GONE also removes the views from layout, so the card shrinks instead of leaving
            // blank space.
            findViewById<TextView>(R.id.txtModel).visibility = View.GONE
            findViewById<TextView>(R.id.txtMAC).visibility = View.GONE
            findViewById<ImageView>(R.id.imgWiFi).visibility = View.GONE
        }
    }

    fun setModel(modelname: String) {
        findViewById<TextView>(R.id.txtModel).text = modelname
    }

    fun setMAC(mac: String) {
        findViewById<TextView>(R.id.txtMAC).text = mac
    }
}
