package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

/**
 * Sampling defaults for locally hosted models.
 */
@Serializable
data class LocalLlmSamplingConfig(
    val temperature: Double = 0.7,
    val topP: Double = 0.8,
    val topK: Int = 20,
    val minP: Double = 0.0,
    val presencePenalty: Double = 1.5,
)
