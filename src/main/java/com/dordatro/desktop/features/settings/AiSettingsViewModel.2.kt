package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Optional ports turn features off: when localAi is null the local actions do nothing, and when
 * ownKey is null keys are saved without live validation.
 */
class AiSettingsViewModel(
    private val scope: CoroutineScope,
    private val settingsStore: SettingsStore,
    private val providerSettings: AIProviderSettings,
    private val localAi: LocalAiSettingsPorts? = null,
    private val ownKey: OwnKeySettingsPorts? = null,
    // Per provider, ids of models found ineligible. Cleared when that
    // provider's key is cleared.
    private val ineligibleIds: MutableMap<String, Set<String>> = mutableMapOf(),
    private val state: MutableStateFlow<AiSettingsUiState> = MutableStateFlow(AiSettingsUiState()),
) {
    /** In-flight model probe; cancelled when a provider is disconnected. */
    private var probeJob: Job? = null

    /** Routes each user action to state updates, settings changes and background work. */
    fun onAction(action: AiSettingsAction) {
        when (action) {
            is AiSettingsAction.BaseUrlChanged -> state.update { it.copy(baseUrl = action.value, savedNotice = false) }
            is AiSettingsAction.ModelChanged -> state.update { it.copy(modelId = action.value, savedNotice = false) }
            is AiSettingsAction.ApiKeyInputChanged -> state.update {
                it.copy(
                    apiKeyInput = action.value,
                    savedNotice = false,
                    error = null,
                    prefixMismatch = prefixMismatch(it.selectedProviderId, action.value),
                    // Retyping clears the sticky `Rejected` verdict.
                    keyValidation = if (it.keyValidation == KeyValidationUi.Rejected) {
                        KeyValidationUi.Idle
                    } else {
                        it.keyValidation
                    },
                )
            }

            AiSettingsAction.SaveEndpointClicked -> {
                // Persists the endpoint and model, then reloads.
                val current = state.value
                runOperation {
                    providerSettings.updateEndpoint(current.baseUrl, current.modelId)
                    load(savedNotice = true)
                    loadDordatro(refreshUsage = false)
                }
            }

            AiSettingsAction.SaveKeyClicked -> {
                val key = state.value.apiKeyInput
                // The blank check uses the cleaned key, but the raw input is what gets validated
                // or saved. A key that cleans to empty stops here with KeyBlank and saves nothing.
                if (AIProviderSettings.cleanKey(key).isEmpty()) {
                    state.update { it.copy(error = AiSettingsUiError.KeyBlank) }
                    return
                }
                // The custom endpoint, or a missing own-key port, bypasses live validation.
                val skipsValidation = state.value.customSelected || ownKey == null
                if (skipsValidation) {
                    runOperation {
                        providerSettings.setApiKey(key)
                        // The input is emptied before reloading, so the saved key does not stay in
                        // the field.
                        state.update { it.copy(apiKeyInput = "") }
                        load(savedNotice = true)
                        loadDordatro(refreshUsage = false)
                    }
                    return
                }
                // Validate live before saving.
                validateAndSaveKey(key)
            }

            AiSettingsAction.ClearKeyClicked -> {
                // Own-key work is stopped before the key is removed.
                cancelOwnKeyWork()
                runOperation {
                    providerSettings.clearApiKey()
                    state.update {
                        it.copy(
                            keyValidation = KeyValidationUi.Idle,
                            models = emptyList(),
                            modelsFailed = false,
                            modelPickerOpen = false,
                        )
                    }
                    // This reads selectedProviderId after the update above. That update leaves the
                    // provider unchanged, so only the cleared provider's ineligible ids are
                    // dropped.
                    ineligibleIds.remove(state.value.selectedProviderId)
                    load(savedNotice = true)
                    loadDordatro(refreshUsage = false)
                }
            }

            is AiSettingsAction.ProviderChosen -> {
                chooseProvider(action.id)
            }

            AiSettingsAction.RefreshModelsClicked -> {
                fetchSavedModels()
            }

            is AiSettingsAction.ModelFilterChanged -> state.update { it.copy(modelFilter = action.value) }

            is AiSettingsAction.OwnKeyModelChosen -> {
                chooseOwnKeyModel(action.id)
            }

            // This does nothing unless a provider is selected, it has a key console URL, and the
            // own-key port is present.
            AiSettingsAction.OpenKeyConsoleClicked -> state.value.selectedProvider?.keyConsoleUrl?.let { ownKey?.openUrl?.invoke(it) }

            AiSettingsAction.CustomEndpointOpened -> {
                // Chooses the "custom" preset and marks the custom endpoint as selected.
                chooseProvider("custom")
                // This is set after chooseProvider, so the custom flag is the last write for this
                // action.
                state.update { it.copy(customSelected = true) }
            }

            AiSettingsAction.CustomEndpointClosed -> state.update { it.copy(customSelected = false) }

            is AiSettingsAction.AccountChosen -> {
                chooseProvider(action.id)
            }

            is AiSettingsAction.ProviderConnected -> {
                connectProvider(action.id)
            }

            is AiSettingsAction.ProviderDisconnected -> scope.launch {
                cancelOwnKeyWork()
                probeJob?.cancel()
                providerSettings.disconnectProvider(action.id)
                state.update { it.copy(keyValidation = KeyValidationUi.Idle, models = emptyList()) }
                load()
                fetchModelsIfReady()
            }

            // Busy and loading flags are reset here along with cancelling own-key work.
            AiSettingsAction.OwnKeyCancelClicked -> {
                cancelOwnKeyWork()
                state.update {
                    it.copy(
                        busy = false,
                        keyValidation = KeyValidationUi.Idle,
                        modelsLoading = false,
                    )
                }
            }

            AiSettingsAction.NoticeDismissed -> state.update { it.copy(savedNotice = false, error = null) }

            is AiSettingsAction.RouteChanged -> runOperation {
                settingsStore.update { it.copy(route = action.route) }
                load()
            }

            is AiSettingsAction.ActivationDeviceNameChanged ->
                state.update { it.copy(activation = it.activation.copy(deviceName = action.value)) }

            AiSettingsAction.ActivateDordatroAi -> activate()
            // This is the only action that asks loadDordatro to refresh usage.
            AiSettingsAction.RefreshUsage -> scope.launch { loadDordatro(refreshUsage = true) }

            AiSettingsAction.ScreenOpened -> scope.launch {
                load()
                loadDordatro(refreshUsage = false)
            }

            is AiSettingsAction.CloudPiiProtectionChanged -> scope.launch {
                settingsStore.update { it.copy(cloudPiiProtection = action.enabled) }
                load()
            }

            is AiSettingsAction.DoubleCheckChanged -> scope.launch {
                settingsStore.update { it.copy(doubleCheck = action.enabled) }
                load()
            }

            is AiSettingsAction.InlineCitationsChanged -> scope.launch {
                settingsStore.update { it.copy(inlineCitations = action.enabled) }
                load()
            }

            AiSettingsAction.TestConnectionClicked -> testConnection()

            AiSettingsAction.LocalDownloadConfirmed -> runOperation {
                // Switch to the local route and start the download.
                selectLocalRoute()
                localAi?.startDownload()
            }

            AiSettingsAction.LocalDownloadDeclined -> scope.launch {
                state.update { it.copy(localDownloadPending = null) }
                load()
            }

            AiSettingsAction.LocalCancelClicked -> {
                localAi?.cancelDownload()
                scope.launch { load() }
            }

            AiSettingsAction.LocalRetryClicked -> localAi?.retry()

            AiSettingsAction.LocalSetUpAgainClicked -> scope.launch { localAi?.setUpAgain() }

            is AiSettingsAction.LocalModelChosen -> scope.launch {
                // A null id is passed to choose as null. Otherwise it is wrapped in LocalModelId.
                localAi?.choose(action.id?.let { LocalModelId(it) })
                load()
                // This runs after load(). The recommendation is null when localAi is absent.
                refreshModelChoices(localAi?.recommendation?.value)
                refreshPendingChoice()
            }

        }
    }

}
