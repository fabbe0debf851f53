package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.local.EnableLocalOutcome
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class AiSettingsViewModel(
    private val settingsStore: SettingsStore,
    private val localAi: LocalAiSettingsPorts? = null,
) {
    private val state = MutableStateFlow(AiSettingsUiState())
    suspend fun enableLocal() {
        // Without local AI ports, enabling local does nothing.
        val ports = localAi ?: return
        when (val outcome = ports.enable()) {
            is EnableLocalOutcome.ConfirmDownload -> {
                // Ask the user to confirm the model download before it starts.
                val confirm = LocalDownloadConfirmUi(
                    displayName = outcome.model.displayName,
                    bytes = outcome.bytes,
                )
                // Clears localBusy, since nothing more runs until the user answers the prompt.
                state.update {
                    it.copy(
                        localBusy = false,
                        localDownloadConfirm = confirm,
                    )
                }
            }
            // Resumed skips confirmation and switches straight to the local route.
            EnableLocalOutcome.Resumed -> selectLocalRoute()
            is EnableLocalOutcome.Unsupported -> load()
        }
    }
    private suspend fun selectLocalRoute() {
        settingsStore.update {
            it.copy(flowAiSource = Edition.AI_SOURCE_LOCAL, localLlmEnabled = true)
        }
        load(savedNotice = true)
        // The download prompt is dismissed only after the local source is saved and settings are
        // reloaded.
        state.update { it.copy(localDownloadConfirm = null) }
    }
}
