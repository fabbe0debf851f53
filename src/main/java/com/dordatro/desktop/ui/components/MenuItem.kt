package com.dordatro.desktop.ui.components

import com.dordatro.desktop.ui.design.DordatroIcon

/**
 * One row of a dropdown menu. [destructive] marks a dangerous action.
 * [shortcutHint] is the shortcut text shown for the row. [leadingDivider] draws
 * a separator above this row. [subtitle] is a short secondary line under the
 * label; [checked] shows a tick.
 */
data class MenuItem(
    val label: String,
    val onClick: () -> Unit,
    val enabled: Boolean = true,
    val checked: Boolean = false,
    val destructive: Boolean = false,
    val shortcutHint: String? = null,
    val leadingDivider: Boolean = false,
    val subtitle: String? = null,
    /** Leading icon. */
    val icon: DordatroIcon? = null,
    /**
     * Short text drawn inside a leading square (e.g. "CC", "Aa"). Omit for a
     * plain, unmarked row.
     */
    val tile: String? = null,
    /** Section title for this row. */
    val section: String? = null,
)
