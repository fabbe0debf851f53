package com.dordatro.desktop.core.ai.local

/** Envelope of one local generation. Never prompt or response content. */
data class LocalGenerationStats(
    val model: LocalModelId,
    val modelLoadMillis: Long?,
    val timeToFirstTokenMillis: Long?,
    val promptTokens: Long?,
    val promptTokensPerSecond: Double?,
    val completionTokens: Long?,
    val decodeTokensPerSecond: Double?,
    val baselineRssMb: Long?,
    val peakRssMb: Long?,
    val engineBuild: String?,
)
