/*
 * Models each state of a local model as one case of a sealed set, with each case carrying only its
 * own data, such as download byte counts or the error behind a pause or failure.
 */
package com.dordatro.desktop.core.ai.local

/**
 * Because the interface is sealed, a when over these cases can be exhaustive without an else
 * branch.
 */
sealed interface LocalModelState {
    data object Off : LocalModelState
    data class Unsupported(val memory: SystemMemory) : LocalModelState
    data class Downloading(val model: LocalModelId, val bytesDone: Long, val bytesTotal: Long) : LocalModelState
    data class DownloadPaused(
        val model: LocalModelId,
        val bytesDone: Long,
        val bytesTotal: Long,
        val reason: LocalLlmError,
    ) : LocalModelState
    data class Verifying(val model: LocalModelId) : LocalModelState
    data class EngineStarting(val model: LocalModelId, val elapsedSeconds: Long) : LocalModelState
    data class Ready(val model: LocalModelId, val recommended: LocalModelId?) : LocalModelState
    data class EngineFailed(val model: LocalModelId, val reason: LocalLlmError) : LocalModelState
    data class FileMissing(val model: LocalModelId) : LocalModelState
}
