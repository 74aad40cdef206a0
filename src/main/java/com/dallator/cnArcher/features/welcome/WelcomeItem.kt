/*
 * Resource ids for one welcome page; a null image or screenshot hides that view.
 */
package com.dallator.cnArcher.features.welcome

import com.dallator.cnArcher.R

data class WelcomeItem(
    val title: Int,
    val message: Int,
    val image: Int? = null,
    val screenshot: Int? = null,
    val color: Int = R.color.app_blue
)
