package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.provider.AiProvider
import com.dordatro.desktop.core.ai.provider.ModelListOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Validates [rawKey] via a model-list request and, only when the provider
 * accepts it, stores it and applies the returned models. A rejected key is
 * not stored.
 */
internal suspend fun AiSettingsViewModel.saveValidatedKey(
    rawKey: String,
    ports: OwnKeySettingsPorts,
    provider: AiProvider,
) {
    // Cleaned once, so the key that is validated and the key that is stored are the same string.
    val key = AIProviderSettings.cleanKey(rawKey)
    val outcome = ports.listModels(provider, key)
    // Only KeyRejected stops the save; every other outcome goes on to storage.
    if (outcome == ModelListOutcome.KeyRejected) {
        // Invalid key: do not store it.
        state.update {
            it.copy(
                keyValidation =
                    KeyValidationUi.Rejected,
                modelsLoading = false,
            )
        }
        return
    }
    // Only persist a validated key.
    try {
        providerSettings.setApiKey(provider, key)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the exception class name is logged, never its message.
        logger?.warn("ai_api_key_store_failed", "cause" to e::class.simpleName)
        state.update {
            it.copy(
                error = AiSettingsUiError.SaveFailed,
                keyValidation = KeyValidationUi.Idle,
                modelsLoading = false,
            )
        }
        return
    }
    // Saved: clear the key field; the chosen model has to be tested again
    // under the new key.
    state.update {
        it.copy(
            apiKeyInput = "",
            ownKeyAgentStatus = OwnKeyAgentStatus.NotTested,
        )
    }
    applyModelOutcome(provider, outcome)
    load()
    loadDordatro(false)
}
