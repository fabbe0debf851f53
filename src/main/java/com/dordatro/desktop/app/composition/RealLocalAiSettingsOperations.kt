/*
 * Adapts a LocalLlmComponents to the local-AI settings port by forwarding each state flow and
 * action to components.manager. The only exception is fits, which goes to components directly.
 * Every property is a getter, so each read goes back to the manager instead of a value cached at
 * construction. modelName turns an id into a display name using the same models list.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.local.EnableLocalOutcome
import com.dordatro.desktop.core.ai.local.LocalGenerationStats
import com.dordatro.desktop.core.ai.local.LocalModelEntry
import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.core.ai.local.LocalModelState
import com.dordatro.desktop.core.ai.local.ModelRecommendation
import com.dordatro.desktop.core.ai.local.SystemMemory
import com.dordatro.desktop.features.settings.LocalAiSettingsPorts

import kotlinx.coroutines.flow.StateFlow

/** [LocalAiSettingsPorts] backed by one [LocalLlmComponents]. */
internal class RealLocalAiSettingsOperations(private val components: LocalLlmComponents) : LocalAiSettingsPorts {
    override val state: StateFlow<LocalModelState>
        get() = components.manager.state

    override val lastGeneration: StateFlow<LocalGenerationStats?>
        get() = components.manager.lastGeneration

    override suspend fun enable(): EnableLocalOutcome = components.manager.enableLocal()

    override fun startDownload() = components.manager.startDownload()

    override fun cancelDownload() = components.manager.cancelDownload()

    override fun retry() = components.manager.retry()

    override suspend fun setUpAgain() = components.manager.setUpAgain()

    override suspend fun disable() = components.manager.disableLocal()

    /**
     * Re-read from the manager on each access. modelName searches this same list, so both always
     * see the same set of models.
     */
    override val models get() = components.manager.models

    override val recommendation: StateFlow<ModelRecommendation?>
        get() = components.manager.recommendation

    override suspend fun choose(model: LocalModelId?) = components.manager.choose(model)

    override suspend fun pendingChoice() = components.manager.pendingChoice()

    /**
     * Memory fit is judged by components itself, not by the manager that holds the model state.
     */
    override fun fits(model: LocalModelEntry, memory: SystemMemory) = components.fits(model, memory)

    // Falls back to the raw id when no known model matches.
    override fun modelName(model: LocalModelId): String =
        components.manager.models.firstOrNull { it.id == model.value }?.displayName ?: model.value
}
