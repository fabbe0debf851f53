/*
 * Kotlinx-serializable body with one integer field, stored; it has no default, so decoding fails
 * if the field is missing.
 */
package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

@Serializable
data class KeyWrapBatchResponseDto(
    val stored: Int,
)
