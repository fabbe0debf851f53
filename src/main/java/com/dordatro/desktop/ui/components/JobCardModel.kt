/*
 * A job card's title, description and click action.
 */
package com.dordatro.desktop.ui.components

data class JobCardModel(
    val title: String,
    val description: String,
    val onClick: () -> Unit,
)
