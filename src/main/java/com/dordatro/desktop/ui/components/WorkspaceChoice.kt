package com.dordatro.desktop.ui.components

/**
 * A workspace as the list shows it. [active] is the one workspace the app is
 * currently showing; [subtitle] is optional secondary text under the name.
 */
data class WorkspaceChoice(
    val id: String,
    val name: String,
    val active: Boolean,
    val subtitle: String? = null,
)
