package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.local.EnableLocalOutcome
import com.dordatro.desktop.core.ai.local.LocalGenerationStats
import com.dordatro.desktop.core.ai.local.LocalModelEntry
import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.core.ai.local.LocalModelState
import com.dordatro.desktop.core.ai.local.ModelRecommendation
import com.dordatro.desktop.core.ai.local.SystemMemory

import kotlinx.coroutines.flow.StateFlow

/**
 * The local-AI operations the settings card needs, as one injectable seam.
 */
interface LocalAiSettingsPorts {
    /** The local model's current state. */
    val state: StateFlow<LocalModelState>

    /** Measurements of the last local answer, or null before the first one. */
    val lastGeneration: StateFlow<LocalGenerationStats?>

    /** Turn local AI on. */
    suspend fun enable(): EnableLocalOutcome

    /**
     * Start the model download.
     *
     * Progress publishes through [state].
     */
    fun startDownload()

    /** Cancel the running download. */
    fun cancelDownload()

    /**
     * Resume an interrupted download, or retry a failed start.
     *
     * The identical action, so one button serves both.
     */
    fun retry()

    /** Set local AI up again. */
    suspend fun setUpAgain()

    /** Turn local AI off. */
    suspend fun disable()

    /** The model catalog presented to the person. */
    val models: List<LocalModelEntry>

    /** The model recommendation for this machine; null until it has been computed. */
    val recommendation: StateFlow<ModelRecommendation?>

    /** Switch to [model], or to the default for null. */
    suspend fun choose(model: LocalModelId?)

    /** A model choice waiting to be confirmed, or null when there is none. */
    suspend fun pendingChoice(): LocalModelEntry?

    /** Whether [model] fits in [memory]. */
    fun fits(model: LocalModelEntry, memory: SystemMemory): Boolean

    /** The person-facing name of [model]. */
    fun modelName(model: LocalModelId): String
}
