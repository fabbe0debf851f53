package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.ProviderConfigurationState
import com.dordatro.desktop.core.ai.agent.Eligibility
import com.dordatro.desktop.core.ai.agent.ModelEligibility
import com.dordatro.desktop.core.settings.SettingsStore
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AiSettingsViewModel(
    private val scope: CoroutineScope,
    private val settingsStore: SettingsStore,
    private val providerSettings: AIProviderSettings,
    private val agent: AgentSettingsPorts?,
    private val localAi: LocalAiSettingsPorts?,
) {
    private var ownKeyJob: Job? = null
    private var probeJob: Job? = null
    private val state = MutableStateFlow(AiSettingsUiState())

    /**
     * Agent status for an own-key configuration; null when agent support isn't available.
     * Verified only if the model is eligible and an attestation exists.
     */
    private suspend fun ownKeyAgentStatus(configuration: ProviderConfigurationState): OwnKeyAgentStatus? {
        val ports = agent ?: return null
        // Anything not Configured leaves the verdict null, giving NotTested.
        val configured = configuration as? ProviderConfigurationState.Configured
        val attestation = configured?.let { ports.attestations.find(it.baseUrl, it.modelId) }
        val verdict = configured?.let {
            ModelEligibility.ownKey(it.baseUrl, it.modelId, attestation, ports.clock.instant())
        }
        // Both checks are needed: an eligible verdict with no attestation still reports NotTested,
        // and the expiry shown always comes from the attestation.
        return if (verdict is Eligibility.Eligible && attestation != null) {
            OwnKeyAgentStatus.Verified(Instant.ofEpochMilli(attestation.expiresAtEpochMillis))
        } else {
            OwnKeyAgentStatus.NotTested
        }
    }

    private fun testConnection() {
        if (agent == null) return
        // A test already running is left alone rather than restarted.
        if (state.value.connectionTestInProgress) return
        probeJob?.cancel()
        state.update { it.copy(connectionTestResult = null, connectionTestInProgress = true) }
        probeJob = scope.launch { runProbe() }
    }

    /** True when the provider has a key prefix hint and the non-empty cleaned key doesn't start with it. */
    private fun prefixMismatch(providerId: String, input: String): Boolean {
        val hint = providerSettings.providers.byId(providerId)?.keyPrefixHint ?: return false
        val cleaned = AIProviderSettings.cleanKey(input)
        // An empty key, or a provider without a hint, never counts as a mismatch.
        return cleaned.isNotEmpty() && !cleaned.startsWith(hint)
    }

    private fun cancelOwnKeyWork() {
        ownKeyJob?.cancel()
        ownKeyJob = null
    }

    private fun chooseProvider(id: String) {
        val provider = providerSettings.providers.byId(id) ?: return
        // Re-choosing the current provider on the own-key route is a no-op, so the typed key and
        // loaded models survive. A provider marked unavailable is still re-selected.
        val alreadyHere = provider.id == state.value.selectedProviderId &&
            !state.value.providerUnavailable &&
            state.value.route == AiRoute.OWN_KEY
        if (alreadyHere) return
        // Cancel own-key and probe work first so results for the old provider can't land after the
        // reset below.
        cancelOwnKeyWork()
        probeJob?.cancel()
        scope.launch {
            // Local AI is disabled only when leaving the local route.
            if (state.value.route == AiRoute.LOCAL) {
                localAi?.disable()
            }
            providerSettings.selectProvider(provider)
            settingsStore.update { it.copy(aiRoute = "OWN_KEY") }
            state.update { it.copy(route = AiRoute.OWN_KEY, localAiStatus = null) }
            // Reset key entry, validation and model list for the newly chosen provider.
            state.update {
                it.copy(
                    keyInput = "",
                    keyPrefixMismatch = false,
                    connectionTestResult = null,
                    connectionTestInProgress = false,
                    modelsLoading = false,
                    keyValidation = KeyValidationUi.Idle,
                    models = emptyList(),
                    modelsFailed = false,
                    savingKey = false,
                    modelQuery = "",
                    showAllModels = false,
                )
            }
            // Runs after the reset so the new provider's data fills a clean state.
            load()
            loadDordatro(false)
            fetchModelsIfReady()
        }
    }
}
