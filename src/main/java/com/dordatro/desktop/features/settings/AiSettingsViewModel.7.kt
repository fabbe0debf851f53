package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.agent.ProbeOutcome
import com.dordatro.desktop.core.ai.providerProblem
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Presentation state + orchestration for the AI settings screen.
 */
class AiSettingsViewModel(
    private val scope: CoroutineScope,
    private val providerSettings: AIProviderSettings,
    private val agent: AgentSettingsPorts? = null,
    private val localAi: LocalAiSettingsPorts? = null,
) {
    private var probeJob: Job? = null

    // Model ids the probe found ineligible, keyed by provider id.
    private val ineligibleIds = mutableMapOf<String, MutableSet<String>>()

    private val state: MutableStateFlow<AiSettingsUiState> = MutableStateFlow(AiSettingsUiState())

    private fun chooseOwnKeyModel(id: String) {
        // An unknown id does nothing; nothing is saved.
        val row = state.value.models.firstOrNull { it.id == id } ?: return
        // Cancel any earlier choice's work first, so a stale probe can't finish later and mark the
        // wrong model or overwrite the newer status.
        probeJob?.cancel()
        probeJob =
            scope.launch {
                providerSettings.chooseModel(row.id, row.name)
                state.update {
                    it.copy(
                        connectionTestPassed = false,
                        connectionTestError = null,
                        modelSaveFailed = false,
                    )
                }
                load()
                loadDordatro(false)
                runProbe()
            }
    }

    private suspend fun runProbe() {
        val a = agent ?: return
        state.update { it.copy(isTestingConnection = true, connectionTestPassed = false, connectionTestError = null) }
        val ownKeyStatus =
            when (val outcome = a.probe()) {
                is ProbeOutcome.Eligible ->
                    OwnKeyAgentStatus.Verified(
                        Instant.ofEpochMilli(outcome.attestation.expiresAtEpochMillis),
                    )
                is ProbeOutcome.Ineligible -> OwnKeyAgentStatus.Ineligible
                is ProbeOutcome.Inconclusive ->
                    // Prefer the server's stated reason when the route was denied.
                    (outcome.error as? AIError.PersonalRouteNotEligible)
                        ?.let { OwnKeyAgentStatus.RouteDenied(it.reason) }
                        ?: OwnKeyAgentStatus.Inconclusive(
                            outcome.error.code,
                            outcome.error.providerProblem(),
                        )
                // With no configuration, the previous agent status is kept and only the
                // not-configured error is shown.
                ProbeOutcome.NotConfigured -> null
            }
        if (ownKeyStatus == OwnKeyAgentStatus.Ineligible) {
            val current = state.value
            // The model is taken from state when the probe returns, not from the chosen row. Ids
            // are only ever added here, so a model stays flagged for the rest of this view model's
            // life.
            ineligibleIds.getOrPut(current.selectedProviderId) { mutableSetOf() } += current.modelId
        }
        state.update {
            it.copy(
                isTestingConnection = false,
                connectionTestError = if (ownKeyStatus == null) AiSettingsUiError.ConnectionTestNotConfigured else null,
                ownKeyAgentStatus = ownKeyStatus ?: it.ownKeyAgentStatus,
                models =
                    it.models.map { row ->
                        row.copy(ineligible = (ineligibleIds[it.selectedProviderId] ?: emptySet()).contains(row.id))
                    },
            )
        }
    }

    suspend fun refreshPendingChoice() {
        // A null here, from either source, clears the pending choice.
        val choice = localAi?.pendingChoice()
        state.update {
            it.copy(
                pendingLocalModelChoice =
                    choice?.let { entry ->
                        PendingModelChoice(entry.displayName, entry.sizeBytes / 1_048_576)
                    },
            )
        }
    }

}
