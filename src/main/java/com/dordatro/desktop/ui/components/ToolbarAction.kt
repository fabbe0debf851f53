package com.dordatro.desktop.ui.components

/**
 * One toolbar action: a [label] with an optional [onClick] handler or [menu],
 * shown with [style] and enabled or not.
 */
data class ToolbarAction(
    val label: String,
    val onClick: (() -> Unit)? = null,
    val menu: List<MenuItem>? = null,
    val style: ButtonStyle = ButtonStyle.Secondary,
    val enabled: Boolean = true,
)
