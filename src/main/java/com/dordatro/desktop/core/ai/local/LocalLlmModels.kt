/*
 * Gives callers one nullable accessor for the model behind any LocalModelState, instead of
 * matching every state themselves.
 */
package com.dordatro.desktop.core.ai.local

/** The state's model, or `null` for [LocalModelState.Off] and [LocalModelState.Unsupported]. */
val LocalModelState.modelOrNull: LocalModelId?
    get() = when (this) {
        // With no else branch, any newly added state must be listed here before this compiles.
        LocalModelState.Off, is LocalModelState.Unsupported -> null
        is LocalModelState.Downloading -> model
        is LocalModelState.DownloadPaused -> model
        is LocalModelState.Verifying -> model
        is LocalModelState.EngineStarting -> model
        is LocalModelState.Ready -> model
        is LocalModelState.EngineFailed -> model
        is LocalModelState.FileMissing -> model
    }
