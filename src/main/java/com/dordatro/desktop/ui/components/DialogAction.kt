package com.dordatro.desktop.ui.components

/** One dialog button: a label, an action, and an optional enabled gate. */
data class DialogAction(val label: String, val onClick: () -> Unit, val enabled: Boolean = true)
