package com.dordatro.desktop.features.settings

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.ProviderConfigurationState
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@StabilityInferred(parameters = 0)
class AiSettingsViewModel(
    private val settingsStore: SettingsStore,
    private val providerSettings: AIProviderSettings,
    private val state: MutableStateFlow<AiSettingsUiState>,
) {
    // Reads provider configuration, settings and accounts, then publishes the
    // combined settings UI state.
    private suspend fun load(savedNotice: Boolean) {
        val configuration = providerSettings.configurationState()
        val activeProvider = providerSettings.activeProvider()
        val settings = settingsStore.get()
        val providers =
            providerSettings.providers.all.map { provider ->
                OwnKeyProviderUi(
                    id = provider.id,
                    displayName = provider.displayName,
                    configured = providerSettings.hasKey(provider.id),
                    keyConsoleUrl = provider.keyConsoleUrl,
                    isCustom = provider.isCustom,
                )
            }
        // Falls back from the active provider to the stored provider id and then to "custom", so
        // the selection is never null.
        val selectedProviderId =
            activeProvider?.id ?: settingsStore.get().aiProviderId ?: "custom"
        // Account and connectable rows take "has key" from the saved-id list in settings, while
        // the provider list above asks providerSettings.hasKey for each provider.
        val keyedProviders = settings.aiKeySavedProviderIds.toSet()
        // Only the selected account shows the stored model name. It is active only when the stored
        // route is also OWN_KEY.
        val accounts =
            providerSettings.accounts().map { account ->
                OwnKeyAccountUi(
                    providerId = account.id,
                    displayName = account.displayName,
                    initials = initialsOf(account.displayName),
                    hasKey = keyedProviders.contains(account.id),
                    customModel = settings.aiModelName?.takeIf { account.id == selectedProviderId },
                    isActive =
                        account.id == selectedProviderId &&
                            AiRoute.fromStorage(settings.aiRoute) == AiRoute.OWN_KEY,
                )
            }
        val connectable =
            providerSettings.connectable().map { provider ->
                OwnKeyProviderUi(
                    id = provider.id,
                    displayName = provider.displayName,
                    configured = keyedProviders.contains(provider.id),
                    keyConsoleUrl = provider.keyConsoleUrl,
                    isCustom = provider.isCustom,
                )
            }
        // update copies the current state, so fields not set here keep their values, and
        // ownKeySaving is always cleared. ownKeyConfigured also counts a stored key on the active
        // provider when the configuration is not Configured. The secret-store flag is set only
        // when the configuration equals NotConfigured with that reason.
        state.update { current ->
            current.copy(
                baseUrl = settings.aiBaseUrl ?: "",
                modelId = settings.aiModelId ?: "",
                ownKeyConfigured =
                    when (configuration) {
                        is ProviderConfigurationState.Configured -> true
                        else -> activeProvider != null && providerSettings.hasKey(activeProvider.id)
                    },
                ownKeySecretStoreUnavailable =
                    configuration ==
                        ProviderConfigurationState.NotConfigured(
                            ProviderConfigurationState.Reason.SECRET_STORE_UNAVAILABLE,
                        ),
                ownKeySaving = false,
                route = AiRoute.fromStorage(settings.aiRoute),
                cloudPiiProtection = settings.cloudPiiProtection,
                doubleCheckAnswers = settings.doubleCheckAnswers,
                showInlineCitations = settings.showInlineCitations,
                ownKeyProviders = providers,
                selectedOwnKeyProviderId = selectedProviderId,
                ownKeyAgentStatus = ownKeyAgentStatus(configuration),
                ownKeyIsCustomProvider = activeProvider == null,
                ownKeySavedNotice = savedNotice,
                stagedModelCatalog = settings.aiModelName,
                stagedAccounts = accounts,
                stagedConnectedConfigured = settings.aiConnectedProviderIds.contains(selectedProviderId),
                connectableProviders = connectable,
                localModelId = settings.localModelId,
            )
        }
    }
}
