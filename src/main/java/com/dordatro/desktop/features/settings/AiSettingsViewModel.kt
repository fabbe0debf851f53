/*
 * Drives the AI settings pane through one MutableStateFlow of AiSettingsUiState. User actions,
 * persisted settings and the optional host ports all write into it. onAction either copies new
 * values into state directly or launches a coroutine on the supplied scope. Most write paths end
 * with load, which rebuilds the provider, account and route fields from AIProviderSettings and
 * SettingsStore, and often follow it with loadDordatro and a model-list fetch. Two job handles
 * keep at most one own-key task and one probe in flight. An in-memory map remembers, per provider,
 * the models a probe judged ineligible, so later model lists keep flagging them.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.eligibility.PersonalRoute
import com.dordatro.desktop.core.ai.eligibility.RouteEligibility
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.core.ai.local.EnableLocalOutcome
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.ProviderConfigurationState
import com.dordatro.desktop.core.ai.agent.Eligibility
import com.dordatro.desktop.core.ai.agent.ModelEligibility
import java.time.Instant
import com.dordatro.desktop.core.ai.provider.AiProvider
import com.dordatro.desktop.core.ai.provider.ModelListOutcome
import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.agent.ProbeOutcome
import com.dordatro.desktop.core.ai.providerProblem
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.local.ModelRecommendation
import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.AiUsageView
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.platform.LocalDeviceDefaults
import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Backs the AI Settings tab.
 *
 * Two layers:
 * 1. **All providers** — per-provider availability + model override, persisted through
 *    [providerSettings].
 * 2. **Dordatro-managed AI** — appears when [dordatro] is supplied.
 */
class AiSettingsViewModel(
    private val scope: CoroutineScope,
    internal val settingsStore: SettingsStore,
    internal val providerSettings: AIProviderSettings,
    private val dordatro: DordatroAiSettingsPorts? = null,
    defaultDeviceName: String = defaultHostName(),
    private val agent: AgentSettingsPorts? = null,
    internal val logger: Logger? = null,
    internal val localAi: LocalAiSettingsPorts? = null,
    /**
     * Computes the [RouteEligibility] for a [PersonalRoute]; `null` when the host doesn't
     * supply it.
     */
    private val routeEligibility: (suspend (PersonalRoute) -> RouteEligibility)? = null,
    /**
     * Backs the per-provider API-key editor; `null` when the host doesn't supply it.
     */
    private val ownKey: OwnKeySettingsPorts? = null,
) {
    /**
     * Handle of the current key-validation or model-list coroutine. cancelOwnKeyWork cancels and
     * clears it, so a new fetch does not overlap an older one that would also write models into
     * state.
     */
    private var ownKeyJob: Job? = null
    /**
     * Handle of the current agent probe, started by testConnection or chooseOwnKeyModel. Provider
     * switches, connects and disconnects cancel it, but OwnKeyCancelClicked does not.
     */
    private var probeJob: Job? = null
    /**
     * Maps a provider id to the model ids that runProbe found Ineligible. It lives only in memory,
     * is filled by runProbe and read by applyModelOutcome to flag rows. The selected provider's
     * entry is dropped when its key is cleared.
     */
    private val ineligibleIds: MutableMap<String, MutableSet<String>> = LinkedHashMap()

    /**
     * showsDordatro and localAiAvailable depend only on whether the ports were supplied at
     * construction, and those ports never change afterwards.
     */
    internal val state = MutableStateFlow(
        AiSettingsUiState(
            dordatroAvailable = dordatro != null,
            activation = ActivationUi(deviceName = defaultDeviceName),
            localSupported = localAi != null,
        ),
    )
    /**
     * Read-only view for the UI. Every writer goes through state.update, which retries its copy on
     * contention, so concurrent coroutines do not lose each other's fields.
     */
    val uiState: StateFlow<AiSettingsUiState> = state

    init {
        // Initial load runs in order: settings, then Dordatro (with usage), then the model lists.
        scope.launch {
            load()
            loadDordatro(refreshUsage = true)
            // fetchModelsIfReady reads state.value.canListModels, so running it after load lets it
            // see the freshly loaded provider and key fields rather than the constructor defaults.
            fetchModelsIfReady()
        }
        // Mirror later changes of the persisted active-provider pick into the UI state. Skip the
        // first emission: `load()` already populated the state flow from that snapshot.
        scope.launch {
            // A null stored provider id is shown as the "custom" preset, the same fallback load
            // uses when there is no active provider.
            settingsStore.settings
                .map { it.aiProviderId }
                .distinctUntilChanged()
                .drop(1)
                .collect { chosen ->
                    state.update { it.copy(selectedProviderId = chosen ?: "custom") }
                }
        }
        // A route stored from elsewhere reloads the pane when it differs from the one shown.
        scope.launch { AiRouteFlow(settingsStore.settings).filterNotNull().collect(RouteChangeCollector(this@AiSettingsViewModel)) }
        // Desktop-local AI: start the status, model-list and usage loops when the host
        // supplied [localAi].
        localAi?.let { host ->
            scope.launch { host.collectLocalModelState(this@AiSettingsViewModel) }
            scope.launch { host.collectRecommendations(this@AiSettingsViewModel) }
            scope.launch { host.collectLastGeneration(this@AiSettingsViewModel) }
        }
    }


    /** Routes each user action to state updates, settings changes and background work. */
    fun onAction(action: AiSettingsAction) {
        // Text edits only copy values into state. Save, clear, provider and route actions run
        // through runOperation or scope.launch, and usually finish with load, so the shown fields
        // are read back from what was persisted.
        when (action) {
            is AiSettingsAction.BaseUrlChanged -> state.update { it.copy(baseUrl = action.value, savedNotice = false) }
            is AiSettingsAction.ModelChanged -> state.update { it.copy(modelId = action.value, savedNotice = false) }
            is AiSettingsAction.ApiKeyInputChanged -> state.update {
                // Each keystroke clears the saved notice and any error, and recomputes the prefix
                // warning against the provider selected at that moment.
                it.copy(
                    apiKeyInput = action.value,
                    savedNotice = false,
                    error = null,
                    keyPrefixWarning = prefixMismatch(it.selectedProviderId, action.value),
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
                // current is captured before runOperation launches, so the save uses the URL and
                // model shown at click time even if typing continues while the coroutine starts.
                runOperation {
                    providerSettings.updateEndpoint(current.baseUrl, current.modelId)
                    load(savedNotice = true)
                    // false shows the cached usage snapshot again instead of fetching a new one.
                    loadDordatro(refreshUsage = false)
                }
            }

            AiSettingsAction.SaveKeyClicked -> {
                val key = state.value.apiKeyInput
                // A key that cleanKey reduces to nothing is refused before any storage or network
                // call, and KeyBlank is shown instead.
                if (AIProviderSettings.cleanKey(key).isEmpty()) {
                    state.update { it.copy(error = AiSettingsUiError.KeyBlank) }
                    return
                }
                // The custom endpoint, or a missing own-key port, bypasses live validation.
                val skipsValidation = state.value.customSelected || ownKey == null
                if (skipsValidation) {
                    runOperation {
                        providerSettings.setApiKey(key)
                        // The typed key is wiped from state once stored, so the text field does
                        // not keep holding it after the save.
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
                // In-flight validation or listing is cancelled first so it cannot write a model
                // list back after the key is gone.
                cancelOwnKeyWork()
                runOperation {
                    providerSettings.clearApiKey()
                    state.update {
                        it.copy(
                            keyValidation = KeyValidationUi.Idle,
                            models = emptyList(),
                            noChatModels = false,
                        )
                    }
                    // Forgets probe verdicts for the provider whose key was cleared, so a later
                    // key for it starts with no model flagged as ineligible.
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

            // Does nothing when no provider is selected, the provider has no console URL, the host
            // gave no own-key ports or those ports have no openUrl.
            AiSettingsAction.OpenKeyConsoleClicked -> state.value.selectedProvider?.keyConsoleUrl?.let { ownKey?.openUrl?.invoke(it) }

            AiSettingsAction.CustomEndpointOpened -> {
                // Chooses the "custom" preset and marks the custom endpoint as selected.
                chooseProvider("custom")
                // chooseProvider does its switching in a launched coroutine, so this flag is set
                // before that switch finishes; the sheet opens while the reload is still running.
                state.update { it.copy(customSheetOpen = true) }
            }

            AiSettingsAction.CustomEndpointClosed -> state.update { it.copy(customSheetOpen = false) }

            is AiSettingsAction.AccountChosen -> {
                chooseProvider(action.id)
            }

            is AiSettingsAction.ProviderConnected -> {
                connectProvider(action.id)
            }

            is AiSettingsAction.ProviderDisconnected -> scope.launch {
                // Runs directly on scope rather than through runOperation, so it is neither
                // blocked by a running operation nor sets the busy flag.
                cancelOwnKeyWork()
                probeJob?.cancel()
                providerSettings.disconnectProvider(action.id)
                state.update { it.copy(keyValidation = KeyValidationUi.Idle, models = emptyList(), connectionTestInProgress = false) }
                load()
                fetchModelsIfReady()
            }

            // Cancels only the own-key job and resets its indicators; a running probe in probeJob
            // keeps going.
            AiSettingsAction.OwnKeyCancelClicked -> {
                cancelOwnKeyWork()
                state.update {
                    it.copy(
                        inProgress = false,
                        keyValidation = KeyValidationUi.Idle,
                        modelsLoading = false,
                    )
                }
            }

            AiSettingsAction.NoticeDismissed -> state.update { it.copy(savedNotice = false, error = null) }

            is AiSettingsAction.RouteChanged -> runOperation {
                // The route change gets this view model and runs inside runOperation, so the busy
                // flag covers it and a second route change during it is dropped.
                AiSettingsRouteChange(action, this)()
            }

            is AiSettingsAction.ActivationDeviceNameChanged ->
                state.update { it.copy(activation = it.activation.copy(deviceName = action.value)) }

            // activate ignores the action without Dordatro ports or while an activation is already
            // marked in progress.
            AiSettingsAction.ActivateDordatroAi -> activate()
            // This is the only action that asks loadDordatro to refresh usage.
            AiSettingsAction.RefreshUsage -> scope.launch { loadDordatro(refreshUsage = true) }

            // Each time the screen opens, settings and Dordatro state are reloaded; usage is shown
            // from cache, not refreshed.
            AiSettingsAction.ScreenOpened -> scope.launch {
                load()
                loadDordatro(refreshUsage = false)
            }

            is AiSettingsAction.CloudPiiProtectionChanged -> scope.launch {
                // Each toggle writes the store first and then reloads, so the switch shows the
                // value read back from settings, not the one the user tapped.
                settingsStore.update { it.copy(cloudPiiProtection = action.enabled) }
                load()
            }

            is AiSettingsAction.DoubleCheckChanged -> scope.launch {
                settingsStore.update { it.copy(doubleCheckAnswers = action.enabled) }
                load()
            }

            is AiSettingsAction.InlineCitationsChanged -> scope.launch {
                settingsStore.update { it.copy(showInlineCitations = action.enabled) }
                load()
            }

            AiSettingsAction.TestConnectionClicked -> testConnection()

            // Runs under runOperation, so the download cannot be started twice while the route
            // switch is still saving.
            AiSettingsAction.LocalDownloadConfirmed -> runOperation {
                // Switch to the local route and start the download.
                selectLocalRoute()
                localAi?.startDownload()
            }

            AiSettingsAction.LocalDownloadDeclined -> scope.launch {
                // Declining only closes the confirmation; the stored route is untouched and load
                // republishes it.
                state.update { it.copy(localConfirm = null) }
                load()
            }

            AiSettingsAction.LocalCancelClicked -> {
                localAi?.cancelDownload()
                // cancelDownload is called right away on the caller's thread, and the reload
                // follows in a coroutine.
                scope.launch { load() }
            }

            AiSettingsAction.LocalRetryClicked -> localAi?.retry()

            AiSettingsAction.LocalSetUpAgainClicked -> scope.launch { localAi?.setUpAgain() }

            is AiSettingsAction.LocalModelChosen -> scope.launch {
                // A null id is passed on as null; any other id is wrapped in LocalModelId.
                localAi?.choose(action.id?.let { LocalModelId(it) })
                load()
                // After the reload, the recommended and comfortable flags are recomputed from the
                // current recommendation value, and then the pending choice is refreshed.
                refreshModelChoices(localAi?.recommendation?.value)
                refreshPendingChoice()
            }

        }
    }

    /**
     * Asks the local port to enable. Depending on the outcome it shows a download confirmation,
     * switches to the local route at once, or just reloads when local AI is unsupported. It
     * returns immediately when localAi is absent.
     */
    suspend fun enableLocal() {
        val ports = localAi ?: return
        when (val outcome = ports.enable()) {
            is EnableLocalOutcome.ConfirmDownload -> {
                // Ask the user to confirm the model download before it starts.
                val confirm = LocalDownloadConfirmUi(
                    modelName = outcome.model.displayName,
                    bytes = outcome.bytes,
                )
                // Clearing inProgress matters because LocalDownloadConfirmed goes through
                // runOperation, which drops the click while inProgress is still set.
                state.update {
                    it.copy(
                        inProgress = false,
                        localConfirm = confirm,
                    )
                }
            }
            EnableLocalOutcome.Resumed -> selectLocalRoute()
            is EnableLocalOutcome.Unsupported -> load()
        }
    }
    /**
     * Persists LOCAL as the stored route name and reloads with the saved notice, then closes any
     * download confirmation.
     */
    private suspend fun selectLocalRoute() {
        settingsStore.update {
            it.copy(aiRoute = AiRoute.LOCAL.name)
        }
        load(savedNotice = true)
        // load's copy leaves localConfirm alone, so the confirmation is cleared here explicitly.
        state.update { it.copy(localConfirm = null) }
    }

    // Reads provider configuration, settings and accounts, then publishes the
    // combined settings UI state.
    internal suspend fun load(savedNotice: Boolean = false) {
        // The configuration state decides keyIsSet, secretStoreUnavailable and the agent status
        // below; the active provider decides the selected id and providerUnavailable.
        val configuration = providerSettings.configurationState()
        val activeProvider = providerSettings.activeProvider()
        val settings = settingsStore.get()
        // Every known provider is listed, with its key status asked of hasKey one provider at a
        // time.
        val providers =
            providerSettings.providers.all.map { provider ->
                OwnKeyProviderUi(
                    id = provider.id,
                    displayName = provider.displayName,
                    keySaved = providerSettings.hasKey(provider.id),
                    keyConsoleUrl = provider.keyConsoleUrl,
                    isCustom = provider.isCustom,
                )
            }
        // The fallback runs from the active provider to the stored provider id to "custom". The
        // result also decides which account shows the model name and which one counts as in use.
        val selectedProviderId =
            activeProvider?.id ?: settingsStore.get().aiProviderId ?: "custom"
        // Accounts and connectable providers take their key status from the persisted list of
        // keyed provider ids, while providers above asks hasKey for each one.
        val keyedProviders = settings.aiKeySavedProviderIds.toSet()
        // An account is in use only when it is the selected provider and the stored route is
        // OWN_KEY. Selected while the route is LOCAL, it shows the model name but is not marked in
        // use.
        val accounts =
            providerSettings.accounts().map { account ->
                OwnKeyAccountUi(
                    id = account.id,
                    displayName = account.displayName,
                    mark = initialsOf(account.displayName),
                    keySaved = keyedProviders.contains(account.id),
                    modelName = settings.aiModelName?.takeIf { account.id == selectedProviderId },
                    inUse =
                        account.id == selectedProviderId &&
                            AiRoute.fromStorage(settings.aiRoute) == AiRoute.OWN_KEY,
                )
            }
        val connectable =
            providerSettings.connectable().map { provider ->
                OwnKeyProviderUi(
                    id = provider.id,
                    displayName = provider.displayName,
                    keySaved = keyedProviders.contains(provider.id),
                    keyConsoleUrl = provider.keyConsoleUrl,
                    isCustom = provider.isCustom,
                )
            }
        // keyIsSet is true for any Configured state; otherwise it needs an active provider that
        // has a key. secretStoreUnavailable matches NotConfigured only with that exact reason.
        // savedNotice is replaced by the argument, so a plain load clears a notice that an earlier
        // save set.
        state.update { current ->
            current.copy(
                baseUrl = settings.aiBaseUrl ?: "",
                modelId = settings.aiModelId ?: "",
                keyIsSet =
                    when (configuration) {
                        is ProviderConfigurationState.Configured -> true
                        else -> activeProvider != null && providerSettings.hasKey(activeProvider.id)
                    },
                secretStoreUnavailable =
                    configuration ==
                        ProviderConfigurationState.NotConfigured(
                            ProviderConfigurationState.Reason.SECRET_STORE_UNAVAILABLE,
                        ),
                modelsLoading = false,
                route = AiRoute.fromStorage(settings.aiRoute),
                cloudPiiProtection = settings.cloudPiiProtection,
                doubleCheckAnswers = settings.doubleCheckAnswers,
                showInlineCitations = settings.showInlineCitations,
                providers = providers,
                selectedProviderId = selectedProviderId,
                ownKeyAgentStatus = ownKeyAgentStatus(configuration),
                providerUnavailable = activeProvider == null,
                savedNotice = savedNotice,
                modelName = settings.aiModelName,
                accounts = accounts,
                selectedRemovable = settings.aiConnectedProviderIds.contains(selectedProviderId),
                connectable = connectable,
                localModelId = settings.localModelId,
            )
        }
    }


    /**
     * Agent status for an own-key configuration; null when agent support isn't available.
     * Verified only if the model is eligible and an attestation exists.
     */
    private suspend fun ownKeyAgentStatus(configuration: ProviderConfigurationState): OwnKeyAgentStatus? {
        // Returns null without agent ports. Any configuration that is not Configured leaves both
        // attestation and verdict null, so it yields NotTested.
        val ports = agent ?: return null
        val configured = configuration as? ProviderConfigurationState.Configured
        // The attestation is looked up by the configured base URL and model id. The verdict is
        // then computed at the time ports.clock gives.
        val attestation = configured?.let { ports.attestations.find(it.baseUrl, it.modelId) }
        val verdict = configured?.let {
            ModelEligibility.ownKey(it.baseUrl, it.modelId, attestation, ports.clock.instant())
        }
        return if (verdict is Eligibility.Eligible && attestation != null) {
            // Verified carries the attestation's expiry, converted from epoch milliseconds to an
            // Instant.
            OwnKeyAgentStatus.Verified(Instant.ofEpochMilli(attestation.expiresAtEpochMillis))
        } else {
            OwnKeyAgentStatus.NotTested
        }
    }

    /**
     * Ignored without agent ports or while a test is already running. Otherwise any old probe is
     * cancelled and a new one is stored in probeJob, so only one probe updates the status.
     */
    private fun testConnection() {
        if (agent == null) return
        if (state.value.connectionTestInProgress) return
        probeJob?.cancel()
        state.update { it.copy(error = null, connectionTestInProgress = true) }
        probeJob = scope.launch { runProbe() }
    }

    /** True when the provider has a key prefix hint and the non-empty cleaned key doesn't start with it. */
    private fun prefixMismatch(providerId: String, input: String): Boolean {
        // For example, with a hint "ab-" and input "xyz", the cleaned key is non-empty and lacks
        // the prefix, so the warning shows. Empty input, or a provider without a hint, never
        // warns.
        val hint = providerSettings.providers.byId(providerId)?.keyPrefixHint ?: return false
        val cleaned = AIProviderSettings.cleanKey(input)
        return cleaned.isNotEmpty() && !cleaned.startsWith(hint)
    }

    /**
     * Nulling the handle after cancel lets later code treat a null job as no work pending.
     */
    private fun cancelOwnKeyWork() {
        ownKeyJob?.cancel()
        ownKeyJob = null
    }

    private fun chooseProvider(id: String) {
        val provider = providerSettings.providers.byId(id) ?: return
        // A re-click is ignored only when this provider is already selected, available and on the
        // OWN_KEY route. In any other case it reselects, so picking the current provider from the
        // LOCAL route still switches the route.
        val alreadyHere = provider.id == state.value.selectedProviderId &&
            !state.value.providerUnavailable &&
            state.value.route == AiRoute.OWN_KEY
        if (alreadyHere) return
        cancelOwnKeyWork()
        probeJob?.cancel()
        scope.launch {
            // Local AI is disabled first only when leaving the LOCAL route.
            if (state.value.route == AiRoute.LOCAL) {
                localAi?.disable()
            }
            providerSettings.selectProvider(provider)
            // The route is stored as the literal "OWN_KEY" and mirrored into state before load.
            // That way refreshRouteAccess, called from loadDordatro, already sees OWN_KEY.
            settingsStore.update { it.copy(aiRoute = "OWN_KEY") }
            state.update { it.copy(route = AiRoute.OWN_KEY, localConfirm = null) }
            // Reset key entry, validation and model list for the newly chosen provider.
            state.update {
                it.copy(
                    apiKeyInput = "",
                    keyPrefixWarning = false,
                    error = null,
                    connectionTestInProgress = false,
                    modelsLoading = false,
                    keyValidation = KeyValidationUi.Idle,
                    models = emptyList(),
                    noChatModels = false,
                    modelFilter = "",
                )
            }
            load()
            loadDordatro(false)
            fetchModelsIfReady()
        }
    }

    /** Connects the chosen provider and switches the app into OWN_KEY mode. */
    private fun connectProvider(id: String) {
        // Unlike chooseProvider, there is no already-selected shortcut, so connecting always runs.
        // It also resets modelMissing, which chooseProvider leaves as it was.
        val provider = providerSettings.providers.byId(id) ?: return
        cancelOwnKeyWork()
        probeJob?.cancel()
        scope.launch {
            // Turn the local AI off before connecting the provider.
            if (state.value.route == AiRoute.LOCAL) localAi?.disable()
            // The provider is connected only after the local route has been turned off, and the
            // route is stored afterwards.
            providerSettings.connectProvider(provider)
            // The route is stored in the app settings as well.
            settingsStore.update { it.copy(aiRoute = "OWN_KEY") }
            // Clear the typed key and the transient key state.
            state.update {
                it.copy(
                    apiKeyInput = "",
                    route = AiRoute.OWN_KEY,
                    keyValidation = KeyValidationUi.Idle,
                    models = emptyList(),
                    noChatModels = false,
                    modelFilter = "",
                    modelMissing = false,
                    error = null,
                    connectionTestInProgress = false,
                )
            }
            load()
            loadDordatro(refreshUsage = false)
            fetchModelsIfReady()
        }
    }

    /** Lists the saved key's models when the state allows it. */
    private suspend fun fetchModelsIfReady() {
        // Skipped without own-key ports or when the loaded state says models cannot be listed yet.
        if (ownKey != null && state.value.canListModels) fetchSavedModels()
    }

    /** Validates the typed key for the selected provider in the background. */
    private fun validateAndSaveKey(rawKey: String) {
        // Returns without any state change when ports are absent or the selected id matches no
        // provider.
        val ports = ownKey ?: return
        val provider = providerSettings.providers.byId(state.value.selectedProviderId) ?: return
        cancelOwnKeyWork()
        state.update {
            it.copy(
                savedNotice = false,
                error = null,
                keyValidation = KeyValidationUi.Running,
                modelsLoading = true,
            )
        }
        // The earlier job was cancelled just above, and this job replaces the handle, so only the
        // latest validation is tracked for cancel.
        ownKeyJob = scope.launch { saveValidatedKey(rawKey, ports, provider) }
    }

    /** Lists the models for the saved key of the selected provider. */
    private fun fetchSavedModels() {
        val ports = ownKey ?: return
        val provider = providerSettings.providers.byId(state.value.selectedProviderId) ?: return
        // The custom endpoint is not listed, so nothing is fetched and the state is left
        // unchanged.
        if (provider.isCustom) return
        cancelOwnKeyWork()
        state.update {
            it.copy(
                error = null,
                keyValidation = KeyValidationUi.Running,
                modelsLoading = true,
            )
        }
        // listSavedModels is awaited inside the job, so cancelOwnKeyWork cancels the coroutine
        // waiting on it, and the outcome reaches state only through applyModelOutcome.
        ownKeyJob = scope.launch { applyModelOutcome(provider, ports.listSavedModels(provider)) }
    }

    /** Applies a model-list outcome to the key validation state. */
    internal suspend fun applyModelOutcome(provider: AiProvider, outcome: ModelListOutcome) {
        // The saved model id and the provider's ineligible set are read before the update, so each
        // row's flag reflects probes that ran earlier.
        val savedModel = settingsStore.get().aiModelId
        val refused = ineligibleIds[provider.id].orEmpty()
        state.update { current ->
            when (outcome) {
                is ModelListOutcome.Models -> {
                    // For example, if the provider lists models a and b, b was probed ineligible
                    // and the saved id is c, then row b is flagged and modelMissing becomes true.
                    val models = outcome.models.map { OwnKeyModelUi(it.id, it.name, refused.contains(it.id)) }
                    current.copy(
                        keyValidation = KeyValidationUi.Ok,
                        models = models,
                        modelsLoading = false,
                        noChatModels = false,
                        // Flags a saved model that the provider no longer lists.
                        modelMissing =
                            savedModel != null && outcome.models.none { it.id == savedModel },
                    )
                }
                is ModelListOutcome.NoChatModels -> current.copy(
                    keyValidation = KeyValidationUi.Ok,
                    models = emptyList(),
                    modelsLoading = false,
                    noChatModels = true,
                    modelMissing = false,
                )
                // A rejected key keeps the previous model list. The rate-limit, offline and
                // provider-error cases report NotChecked with a reason and also leave models as
                // they were.
                ModelListOutcome.KeyRejected -> current.copy(
                    keyValidation = KeyValidationUi.Rejected,
                    modelsLoading = false,
                )
                is ModelListOutcome.RateLimited -> current.copy(
                    keyValidation = KeyValidationUi.NotChecked(NotCheckedReason.RATE_LIMITED),
                    modelsLoading = false,
                )
                is ModelListOutcome.Unreachable -> current.copy(
                    keyValidation = KeyValidationUi.NotChecked(NotCheckedReason.OFFLINE),
                    modelsLoading = false,
                )
                is ModelListOutcome.ProviderError -> current.copy(
                    keyValidation = KeyValidationUi.NotChecked(NotCheckedReason.PROVIDER_ERROR),
                    modelsLoading = false,
                )
            }
        }
    }


    /**
     * Unknown ids are ignored. The choice is saved, reloaded and then probed in the same probeJob,
     * so picking a model also runs the connection test without the connectionTestInProgress guard.
     */
    private fun chooseOwnKeyModel(id: String) {
        val row = state.value.models.firstOrNull { it.id == id } ?: return
        probeJob?.cancel()
        probeJob =
            scope.launch {
                // Both the id and the display name of the row are stored, which is where load
                // later reads aiModelName from.
                providerSettings.chooseModel(row.id, row.name)
                state.update {
                    it.copy(
                        error = null,
                    )
                }
                load()
                loadDordatro(false)
                runProbe()
            }
    }

    /**
     * Sets the test flag, maps the probe outcome to an agent status, records ineligible models,
     * then clears the flag. NotConfigured maps to null, which keeps the previous status and raises
     * ConnectionTestNotConfigured.
     */
    private suspend fun runProbe() {
        val a = agent ?: return
        state.update { it.copy(connectionTestInProgress = true, error = null) }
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
                ProbeOutcome.NotConfigured -> null
            }
        if (ownKeyStatus == OwnKeyAgentStatus.Ineligible) {
            val current = state.value
            // The model id is read from state after the probe returns. For example, provider p
            // showing model m adds m to the set stored under p.
            ineligibleIds.getOrPut(current.selectedProviderId) { mutableSetOf() } += current.modelId
        }
        // Every row is re-flagged from the map, so a model marked just now shows as ineligible
        // without a new list fetch.
        state.update {
            it.copy(
                connectionTestInProgress = false,
                error = if (ownKeyStatus == null) AiSettingsUiError.ConnectionTestNotConfigured else null,
                ownKeyAgentStatus = ownKeyStatus ?: it.ownKeyAgentStatus,
                models =
                    it.models.map { row ->
                        row.copy(ineligible = (ineligibleIds[it.selectedProviderId] ?: emptySet()).contains(row.id))
                    },
            )
        }
    }

    /**
     * Publishes the local port's pending choice, or null when there is none or localAi is absent.
     */
    suspend fun refreshPendingChoice() {
        val choice = localAi?.pendingChoice()
        // The size is divided by 1,048,576 to give mebibytes; for example, 3,145,728 bytes shows
        // as 3.
        state.update {
            it.copy(
                localPending =
                    choice?.let { entry ->
                        PendingModelChoice(entry.displayName, entry.sizeBytes / 1_048_576)
                    },
            )
        }
    }

    /**
     * Builds one choice per model the local port knows. It does nothing without localAi.
     */
    internal fun refreshModelChoices(recommendation: ModelRecommendation?) {
        val ports = localAi ?: return
        // Only a Recommended result marks a model; any other recommendation, or null, leaves every
        // row unmarked.
        val recommendedId = (recommendation as? ModelRecommendation.Recommended)?.model?.id
        val memory = recommendation?.memory

        // comfortable is true for every model when no memory figure is known; otherwise fits
        // decides per model.
        val choices = ports.models.map { entry ->
            LocalModelChoiceUi(
                id = entry.id,
                displayName = entry.displayName,
                summary = entry.summary,
                sizeBytes = entry.sizeBytes,
                recommended = entry.id == recommendedId,
                comfortable = memory == null || ports.fits(entry, memory),
            )
        }
        state.update { it.copy(localModels = choices) }
    }

    /**
     * Resolves sign-in, the workspace route and team status, then refreshes route access. For a
     * DordatroAi workspace it goes on to load the catalog and usage; any other result clears tools
     * and usage.
     */
    internal suspend fun loadDordatro(refreshUsage: Boolean) {
        // Without Dordatro ports, route access is still refreshed and the Dordatro fields stay
        // unchanged.
        val ports = dordatro ?: run {
            refreshRouteAccess()
            return
        }
        // Each lookup falls back to a neutral value when it fails.
        val signedIn = runCatching { ports.isRegistered() }.getOrDefault(false)
        // A failed resolve leaves resolved null, which publishes a null effectiveRoute and takes
        // the clearing branch below.
        val resolved = runCatching { ports.resolver.resolve(WorkspaceId(ports.workspaceId)) }.getOrNull()
        val team = runCatching { ports.isTeam() }.getOrDefault(false)
        state.update {
            it.copy(
                effectiveRoute = resolved?.route,
                routeResolved = true,
                teamWorkspace = team,
                registered = signedIn,
            )
        }
        // Runs after effectiveRoute is published, because refreshRouteAccess falls back to it when
        // the pane's own route is null.
        refreshRouteAccess()
        if (resolved !is WorkspaceAiConfiguration.DordatroAi) {
            state.update {
                it.copy(
                    dordatroAgentTools = null,
                    usage = null,
                )
            }
            return
        }

        val catalog = runCatching { ports.catalog() }.getOrNull()
        state.update {
            it.copy(
                dordatroAgentTools = agentToolsStatus(catalog),
            )
        }
        // With refreshUsage false, the cached snapshot is shown and is never marked stale.
        if (refreshUsage) refreshUsage() else showUsage(ports.usage.snapshot(WorkspaceId(ports.workspaceId)), stale = false)
    }


    /**
     * Refresh the gate ([routeEligibility]) for the route the pane is about to use. Without a wired port nothing
     * changes; a route that isn't gated clears the route access; otherwise [RouteAccessUi.Checking] until decided.
     * An error thrown by the check is not caught here.
     */
    private suspend fun refreshRouteAccess() {
        val check = routeEligibility ?: return
        val current = state.value
        // The pane's own route wins; effectiveRoute is used only when route is null.
        val route = current.route ?: current.effectiveRoute
        val personal = when (route) {
            AiRoute.OWN_KEY -> PersonalRoute.OWN_KEY
            AiRoute.LOCAL -> PersonalRoute.LOCAL
            else -> null
        }
        if (personal == null) {
            state.update { it.copy(routeAccess = null) }
            return
        }
        // Checking is published before the suspend call, so the UI shows a pending state while the
        // gate decides.
        state.update { it.copy(routeAccess = RouteAccessUi.Checking) }
        val access = when (val verdict = check(personal)) {
            RouteEligibility.Eligible -> RouteAccessUi.Allowed
            is RouteEligibility.Denied -> RouteAccessUi.Denied(verdict.reason)
        }
        state.update { it.copy(routeAccess = access) }
    }

    /**
     * Dordatro agent tools status read off the cached [AiCatalog]: unknown without a catalog, on when no
     * managed-model reason blocks it, unavailable otherwise.
     */
    private fun agentToolsStatus(catalog: AiCatalog?): DordatroAgentToolsUi = when {
        catalog == null -> DordatroAgentToolsUi.UNKNOWN
        ModelEligibility.managedReason(catalog) == null -> DordatroAgentToolsUi.ON
        else -> DordatroAgentToolsUi.UNAVAILABLE
    }

    /**
     * Refresh the usage and publish it; it is marked stale when the refresh handed back the same snapshot as before.
     * No-op without the adapter.
     */
    private suspend fun refreshUsage() {
        val ports = dordatro ?: return
        // The snapshot is read before refreshing so it can be compared with what the refresh
        // returns.
        val before = ports.usage.snapshot(WorkspaceId(ports.workspaceId))
        val after = ports.usage.refresh(WorkspaceId(ports.workspaceId))
        // Stale only when the refresh returned the very same object as before (reference
        // equality). A null result clears the meter.
        showUsage(after, stale = after != null && after === before)
    }

    /**
     * snapshot!! is reached only when view is non-null, which requires a non-null snapshot.
     * Without a view, upstreamLabel keeps its old value.
     */
    private fun showUsage(snapshot: DordatroAiUsageService.UsageSnapshot?, stale: Boolean) {
        val view = snapshot?.view
        state.update {
            it.copy(
                usage = view?.toMeter(snapshot!!.fetchedAt, stale),
                upstreamLabel = view?.upstreamLabel ?: it.upstreamLabel,
            )
        }
    }

    /**
     * The member cap and member use stay null when the view has no member entry. lastKnownAt is
     * the snapshot's fetch time.
     */
    private fun AiUsageView.toMeter(fetchedAt: Instant, stale: Boolean): UsageMeterUi = UsageMeterUi(
        unit = unit,
        used = pool.used,
        allowance = pool.allowance,
        reserved = pool.reserved,
        warning = pool.warning,
        resetsAt = periodEndsAt,
        creditBalance = creditBalance,
        memberCap = member?.cap,
        memberUsed = member?.used,
        upstreamLabel = upstreamLabel,
        lastKnownAt = fetchedAt,
        stale = stale,
        trialDay = trialDay,
    )

    /** Register this device for Dordatro AI under the typed device name. [inProgress] is held until it settles. */
    private fun activate() {
        // Without Dordatro ports the click does nothing, and no error or progress is shown.
        val ports = dordatro ?: return
        val activation = state.value.activation
        if (activation.inProgress) return
        state.update { it.copy(error = null, activation = it.activation.copy(inProgress = true)) }
        // The activation snapshot taken before inProgress was set is passed on, so it carries the
        // device name typed at click time.
        scope.launch { AiSettingsActivation(ports, activation, this@AiSettingsViewModel)() }
    }

    /** Map an [AccountException]'s code to its typed activation error. */
    internal fun activationError(e: AccountException): AiSettingsUiError = when (e.code) {
        // Three codes have their own errors; any other code is passed on by its enum name inside
        // ActivationFailed.
        AccountErrorCode.NOT_SIGNED_IN -> AiSettingsUiError.ActivationSignInRequired
        AccountErrorCode.ACCOUNT_DEVICE_CONFLICT -> AiSettingsUiError.ActivationDeviceConflict
        AccountErrorCode.DEVICE_LIMIT_REACHED -> AiSettingsUiError.ActivationDeviceLimit
        else -> AiSettingsUiError.ActivationFailed(e.code.name)
    }

    /** Run an operation with the busy flag set and the previous operation error cleared; ignored while one runs. */
    private fun runOperation(block: suspend () -> Unit) {
        // A second call while busy is dropped, not queued.
        if (state.value.inProgress) return
        state.update { it.copy(inProgress = true, error = null) }
        scope.launch {
            try {
                AiSettingsOperationRun(block, this@AiSettingsViewModel)()
            } finally {
                // finally clears the flag even when the block throws or the job is cancelled.
                state.update { it.copy(inProgress = false) }
            }
        }
    }

    private companion object {
        /**
         * Render a two-letter avatar shorthand the way a person writes their initials: the first letter of the first
         * two words (split on spaces, hyphens and case changes), both upper-cased ("Sam Doe" → "SD", "lee-park" →
         * "LP"); a single word falls back to its first two letters ("robin" → "RO"). The host suffix is stripped
         * first, and a name without any word falls back to its first two characters.
         */
        fun initialsOf(name: String): String {
            // Everything from the first " (" onward is dropped before splitting.
            val base = name.substringBefore(" (")
            // The uppercase run is greedy, so "JSmith" stays one word and gives "JS", while
            // "SamDoe" splits into Sam and Doe and gives "SD".
            val words = base.split(" ", "-")
                .flatMap { part -> Regex("[A-Z]+[a-z0-9]*|[a-z0-9]+").findAll(part).map { it.value } }
                .filter { it.isNotBlank() }
            // A name such as "__" yields no words, so it falls to its raw first two characters.
            return when {
                words.size >= 2 -> "${words[0].first()}${words[1].first()}".uppercase()
                words.size == 1 -> words[0].take(2).uppercase()
                else -> name.take(2).uppercase()
            }
        }

        /** The device name from [LocalDeviceDefaults], or "My Computer" when it isn't known. */
        fun defaultHostName(): String = LocalDeviceDefaults.deviceNameIfKnown("My Computer")

        const val BYTES_PER_MEGABYTE: Long = 1024L * 1024L
    }
}
