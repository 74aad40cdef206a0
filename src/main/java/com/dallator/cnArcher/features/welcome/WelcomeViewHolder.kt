/*
 * Inflates one welcome page and fills its title, message, icon and screenshot from a WelcomeItem;
 * the four views are looked up once per holder and reused across binds.
 */
package com.dallator.cnArcher.features.welcome

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallator.cnArcher.R

/**
 * attachToRoot is false because RecyclerView adds the item view itself.
 */
class WelcomeViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.welcome_view,
        parent,
        false
    )
) {
    private val txtTitle = itemView.findViewById<TextView>(R.id.txtTitle)
    private val txtMessage = itemView.findViewById<TextView>(R.id.txtMessage)
    private val imageView = itemView.findViewById<ImageView>(R.id.imageView)
    private val imgSS = itemView.findViewById<ImageView>(R.id.imgSS)

    fun bind(item: WelcomeItem) {
        itemView.setBackgroundResource(item.color)

        txtTitle.setText(item.title)
        txtMessage.setText(item.message)
        // Both branches set visibility because recycled holders keep the previous page's state: a
        // holder that showed a screenshot would otherwise keep it for a page without one.
        if (item.image != null) {
            imageView.setImageResource(item.image)
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }

        if (item.screenshot != null) {
            imgSS.setImageResource(item.screenshot)
            imgSS.visibility = View.VISIBLE
        } else {
            imgSS.visibility = View.GONE
        }
    }
}
