/*
 * Serializable cursor record that ties a run to its manifest and query hashes, mode and position.
 */
package com.dordatro.desktop.core.agent.tools

import kotlinx.serialization.Serializable

/**
 * Generations defaults to null, so input without that field still decodes.
 */
@Serializable
data class RunCursorPayload(
    val tool: String,
    val version: Int,
    val runId: String,
    val manifestHash: String,
    val queryHash: String,
    val mode: String,
    val position: String,
    val generations: String? = null,
)
