/*
 * Pairs a row number with a parent number; kotlinx-serializable.
 */
package com.dordatro.desktop.core.domain.chat

import kotlinx.serialization.Serializable

@Serializable
data class RowGroup(
    val row: Int,
    val parent: Int,
)
