/*
 * Feeds the fixed array of welcome pages to ViewPager2, one page per element, each bound through
 * WelcomeViewHolder; all pages share a single view type.
 */
package com.dallator.cnArcher.features.welcome

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class WelcomeAdapter(private val dataSet: Array<WelcomeItem>) : RecyclerView.Adapter<WelcomeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WelcomeViewHolder {
        return WelcomeViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(holder: WelcomeViewHolder, position: Int) {
        holder.bind(dataSet[position])
    }
}
