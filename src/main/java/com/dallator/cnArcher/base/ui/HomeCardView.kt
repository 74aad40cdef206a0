/*
 * A card view that inflates home_card_view into itself and fills a title, a description and an
 * icon from the XML attributes title, desc, icon and bgColor. The public setters replace those
 * values after construction, using view references looked up once in init.
 */
package com.dallator.cnArcher.base.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.dallator.cnArcher.R

class HomeCardView(context: Context, attrs: AttributeSet? = null) : CardView(context, attrs) {

    private val txtTitle: TextView
    private val txtDesc: TextView
    private val ivIcon: ImageView

    init {
        val attr = context.obtainStyledAttributes(attrs, R.styleable.HomeCardView, 0, 0)

        val title = attr.getString(R.styleable.HomeCardView_title)
        val desc = attr.getString(R.styleable.HomeCardView_desc)
        val icon = attr.getDrawable(R.styleable.HomeCardView_icon)
        // With no bgColor attribute, the default 0 is a fully transparent color, so the icon gets
        // no visible background.
        val color = attr.getColor(R.styleable.HomeCardView_bgColor, 0)
        // All attribute reads must happen before recycle, because the TypedArray cannot be used
        // after it is returned to the pool.
        attr.recycle()

        // attachToRoot is true, so the inflated children become children of this card, and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.home_card_view, this, true)
        this.txtTitle = findViewById(com.dallator.cnMaestro.installer.R.id.txtTitle)
        this.txtDesc = findViewById(R.id.txtDesc)
        this.ivIcon = findViewById(R.id.ivIcon)

        txtTitle.text = title
        txtDesc.text = desc
        ivIcon.setImageDrawable(icon)
        ivIcon.setBackgroundColor(color)
    }

    fun setTitle(title: String) {
        txtTitle.text = title
    }

    fun setDesc(desc: String) {
        txtDesc.text = desc
    }

    fun setBgColor(color: Int) {
        // Only the icon's background is tinted, not the card itself.
        ivIcon.setBackgroundColor(color)
    }

    fun setIcon(id: Int) {
        ivIcon.setImageResource(id)
    }
}
