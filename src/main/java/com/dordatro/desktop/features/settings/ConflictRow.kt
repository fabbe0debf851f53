/*
 * Holds one conflict row's display text, with an id, as plain strings.
 */
package com.dordatro.desktop.features.settings

data class ConflictRow(
    val id: String,
    val what: String,
    val losingValue: String,
    val timeText: String,
)
