/*
 * Serializable record of a brain id, its display-name snapshot and position.
 */
package com.dordatro.desktop.core.sync.dto

import kotlinx.serialization.Serializable

@Serializable
data class TurnScopeBrainV1(
    val brainId: String,
    val displayNameSnapshot: String,
    val position: Int,
)
