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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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
    private val settingsStore: SettingsStore,
    private val providerSettings: AIProviderSettings,
    private val dordatro: DordatroAiSettingsPorts? = null,
    defaultDeviceName: String = defaultHostName(),
    private val agent: AgentSettingsPorts? = null,
    private val logger: Logger? = null,
    private val localAi: LocalAiSettingsPorts? = null,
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
    private var ownKeyJob: Job? = null
    private var probeJob: Job? = null
    /**
     * This map keeps keys in insertion order, so iterating it follows the order in which keys were
     * first added.
     */
    private val ineligibleIds: MutableMap<String, Set<String>> = LinkedHashMap()

    /**
     * showsDordatro and localAiAvailable depend only on whether the ports were supplied at
     * construction, and those ports never change afterwards.
     */
    private val state = MutableStateFlow(
        AiSettingsUiState(
            null,
            showsDordatro = dordatro != null,
            activation = ActivationUi(deviceName = defaultDeviceName),
            localAiAvailable = localAi != null,
        ),
    )
    /**
     * Callers see only the read-only type, so every write goes through this class's private
     * [state].
     */
    val uiState: StateFlow<AiSettingsUiState> = state

    init {
        // Initial load runs in order: settings, then Dordatro (with usage), then the model lists.
        scope.launch {
            load()
            loadDordatro(refreshUsage = true)
            fetchModelsIfReady()
        }
        // Mirror later changes of the persisted active-provider pick into the UI state. Skip the
        // first emission: `load()` already populated the state flow from that snapshot.
        scope.launch {
            // distinctUntilChanged runs before drop(1), so the dropped value is the first distinct
            // pick. Repeated writes of the same provider never reach state.update.
            settingsStore.settings
                .map { it.aiProvider }
                .distinctUntilChanged()
                .drop(1)
                .collect { chosen ->
                    state.update { it.copy(activeProviderId = chosen) }
                }
        }
        // Desktop-local AI: start the status, model-list and usage loops when the host
        // supplied [localAi].
        localAi?.let { host ->
            scope.launch { refreshLocalAiStatusLoop(host) }
            scope.launch { refreshLocalAiModelsLoop(host) }
            scope.launch { refreshLocalAiUsageLoop(host) }
        }
    }

    private companion object {
        /**
         * This is a binary megabyte of 1,048,576 bytes, so 5,242,880 bytes count as 5 MB.
         */
        const val BYTES_PER_MEGABYTE: Long = 1024L * 1024L

        /**
         * Best-effort hostname lookup. Falls back to [Build.current].
         */
        fun defaultHostName(): String = runCatching {
            // getLocalHost() can throw when the host name does not resolve. runCatching turns that
            // into null, and a blank name is treated the same way, so both fall back to
            // Build.current.
            java.net.InetAddress.getLocalHost().hostName
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: Build.current
    }
}
