package com.dordatro.desktop.core.ai.local

/** Session returned by [LocalEngineAccess.ensureEngineRunning]. */
data class EngineSession(
    val endpoint: EngineEndpoint,
    val model: LocalModelId,
    val pid: Long?,
    val loadMillis: Long?,
    val build: String?,
)
