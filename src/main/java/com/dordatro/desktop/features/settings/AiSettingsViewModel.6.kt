package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.provider.AiProvider
import com.dordatro.desktop.core.ai.provider.ModelListOutcome
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class AiSettingsViewModel {
    private val ownKey: OwnKeySettingsPorts?
    private val localAi: LocalAiSettingsPorts?
    private val settingsStore: SettingsStore
    private val providerSettings: AIProviderSettings
    private val ineligibleIds: Map<String, Set<String>>
    private val scope: CoroutineScope
    private var ownKeyJob: Job? = null
    private var probeJob: Job? = null

    private val state: MutableStateFlow<AiSettingsUiState>

    /** Connects the chosen provider and switches the app into OWN_KEY mode. */
    private fun connectProvider(id: String) {
        // An unknown id returns before any running work is cancelled.
        val provider = providerSettings.providers.byId(id) ?: return
        // Both jobs are stopped before connecting, so late results from the previous provider
        // cannot overwrite the new state.
        cancelOwnKeyWork()
        probeJob?.cancel()
        scope.launch {
            // Turn the local AI off before connecting the provider.
            if (state.value.route == AiRoute.LOCAL) localAi?.disable()
            providerSettings.connectProvider(provider)
            // The route is stored in the app settings as well.
            settingsStore.update { it.copy(aiRoute = "OWN_KEY") }
            // Clear the typed key and the transient key state.
            state.update {
                it.copy(
                    keyDraft = "",
                    route = AiRoute.OWN_KEY,
                    keyValidation = KeyValidationUi.Idle,
                    cachedKeyModels = emptyList(),
                    cachedKeyModelsEmpty = false,
                    modelSearchQuery = "",
                    keyValidationMissing = false,
                    keychainFailure = null,
                )
            }
            // These run after the state update because fetchModelsIfReady reads
            // state.value.canListModels.
            load()
            loadDordatro(refreshUsage = false)
            fetchModelsIfReady()
        }
    }

    /** Lists the saved key's models when the state allows it. */
    private suspend fun fetchModelsIfReady() {
        // Without ownKey ports nothing is listed, whatever canListModels says.
        if (ownKey != null && state.value.canListModels) fetchSavedModels()
    }

    /** Validates the typed key for the selected provider in the background. */
    private fun validateAndSaveKey(rawKey: String) {
        val ports = ownKey ?: return
        // Both early returns happen before cancelling, so an unknown selected provider leaves any
        // running job untouched.
        val provider = providerSettings.providers.byId(state.value.selectedProviderId) ?: return
        cancelOwnKeyWork()
        state.update {
            it.copy(
                keySaved = false,
                ownKeyError = null,
                keyValidation = KeyValidationUi.Running,
                savingOwnKey = true,
            )
        }
        // The job is kept in ownKeyJob so the next cancelOwnKeyWork call can reach it.
        ownKeyJob = scope.launch { runKeyValidation(rawKey, ports, provider, this@AiSettingsViewModel) }
    }

    /** Lists the models for the saved key of the selected provider. */
    private fun fetchSavedModels() {
        val ports = ownKey ?: return
        val provider = providerSettings.providers.byId(state.value.selectedProviderId) ?: return
        // Custom providers are never listed, and their validation state is left as it is.
        if (provider.isCustom) return
        cancelOwnKeyWork()
        state.update {
            it.copy(
                ownKeyError = null,
                keyValidation = KeyValidationUi.Running,
                savingOwnKey = true,
            )
        }
        // savingOwnKey stays true until applyModelOutcome sets it false for every outcome.
        ownKeyJob = scope.launch { applyModelOutcome(provider, ports.listSavedModels(provider)) }
    }

    /** Applies a model-list outcome to the key validation state. */
    private suspend fun applyModelOutcome(provider: AiProvider, outcome: ModelListOutcome) {
        // Read before state.update, whose lambda may run more than once under contention and
        // cannot suspend.
        val savedModel = settingsStore.get().aiModelId
        // A provider with no entry in ineligibleIds refuses no model.
        val refused = ineligibleIds[provider.id].orEmpty()
        state.update { current ->
            when (outcome) {
                is ModelListOutcome.Models -> {
                    // The third field marks a refused model; with refused = {"m1"}, model "m1" is
                    // flagged and "m2" is not.
                    val models = outcome.models.map { OwnKeyModelUi(it.id, it.name, refused.contains(it.id)) }
                    current.copy(
                        keyValidation = KeyValidationUi.Ok,
                        cachedKeyModels = models,
                        savingOwnKey = false,
                        cachedKeyModelsEmpty = false,
                        // Flags a saved model that the provider no longer lists.
                        keyValidationMissing =
                            savedModel != null && outcome.models.none { it.id == savedModel },
                    )
                }
                is ModelListOutcome.NoChatModels -> current.copy(
                    keyValidation = KeyValidationUi.Ok,
                    cachedKeyModels = emptyList(),
                    savingOwnKey = false,
                    cachedKeyModelsEmpty = true,
                    keyValidationMissing = false,
                )
                // The remaining outcomes keep the previous cachedKeyModels and
                // keyValidationMissing; only the validation state changes.
                ModelListOutcome.KeyRejected -> current.copy(
                    keyValidation = KeyValidationUi.Rejected,
                    savingOwnKey = false,
                )
                is ModelListOutcome.RateLimited -> current.copy(
                    keyValidation = KeyValidationUi.NotChecked(NotCheckedReason.RATE_LIMITED),
                    savingOwnKey = false,
                )
                is ModelListOutcome.Unreachable -> current.copy(
                    keyValidation = KeyValidationUi.NotChecked(NotCheckedReason.OFFLINE),
                    savingOwnKey = false,
                )
                is ModelListOutcome.ProviderError -> current.copy(
                    keyValidation = KeyValidationUi.NotChecked(NotCheckedReason.PROVIDER_ERROR),
                    savingOwnKey = false,
                )
            }
        }
    }
}
