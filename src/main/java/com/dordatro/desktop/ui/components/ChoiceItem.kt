package com.dordatro.desktop.ui.components

/**
 * A single selectable option — a label and an optional secondary [detail] line.
 *
 * Pure data, no UI types; [ChoiceList] shows each one as a [ListRow].
 */
data class ChoiceItem(val label: String, val detail: String? = null)
