package com.dordatro.desktop.core.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Phase timings a llama.cpp-style server adds to its chunks, in milliseconds. */
@Serializable
internal data class TimingsDto(
    @SerialName("prompt_ms") val promptMs: Double? = null,
    @SerialName("predicted_ms") val predictedMs: Double? = null,
)
