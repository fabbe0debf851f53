package com.dordatro.desktop.features.settings

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.StatusKind

/**
 * What the connection status line can say. Pure and exhaustive, so a new
 * [AiSettingsUiState]/[KeyValidationUi] case forces a compile error here.
 */
internal fun ownKeyKeyStatus(state: AiSettingsUiState): OwnKeyStatus? {
    // Without a selected provider there is no status line at all, even while a check is running.
    val provider = state.selectedProvider?.displayName ?: return null
    return when (val validation = state.keyValidation) {
        // No key entered yet: nothing to say.
        KeyValidationUi.Idle -> null

        // With a key already set, a running check lists models rather than testing the key, so the
        // wording follows keyIsSet.
        KeyValidationUi.Running -> OwnKeyStatus(
            if (state.keyIsSet) "Fetching the models your key can use…" else "Checking your key…",
            StatusKind.Progress,
        )

        KeyValidationUi.Rejected -> OwnKeyStatus(Strings.ownKeyRejected(provider), StatusKind.Error)

        // Not a yes: say *why* the key could not be checked.
        is KeyValidationUi.NotChecked -> OwnKeyStatus(
            when (validation.reason) {
                NotCheckedReason.OFFLINE -> "You're offline. Your key is saved and will be checked when you're back online."
                NotCheckedReason.RATE_LIMITED -> Strings.ownKeyNotCheckedBusy(provider)
                NotCheckedReason.PROVIDER_ERROR -> Strings.ownKeyNotCheckedUnreachable(provider)
            },
            StatusKind.Warn,
            retry = true, // retryable, so marked as a recovery action
        )

        // Order matters: the first matching case wins, so having no chat models at all outranks a
        // missing model, and a missing model outranks having none picked.
        KeyValidationUi.Ok -> when {
            state.noChatModels -> OwnKeyStatus(Strings.ownKeyNoChatModels(provider), StatusKind.Warn, retry = true)
            state.modelMissing ->
                OwnKeyStatus(Strings.ownKeyModelMissing(state.modelName ?: state.modelId, provider), StatusKind.Warn)
            state.modelId.isBlank() -> OwnKeyStatus("Pick a model to finish setting up.", StatusKind.Info)
            // The model is configured and fine: nothing to show.
            else -> null
        }
    }
}

/**
 * The model-row statement for the model that is *already configured*, kept separate from the key
 * status: a key that authenticates and a model that cannot do the job can fail independently.
 * A model that is not in the list yet is not reported here.
 */
internal fun ownKeyModelStatus(state: AiSettingsUiState): OwnKeyStatus? {
    // A blank or missing model is already reported by the key status line, so the model row stays
    // empty rather than stating it twice.
    if (state.modelId.isBlank() || state.modelMissing) return null
    val model = state.modelName ?: state.modelId
    // While a test runs, show that we are working on it rather than the old answer.
    if (state.connectionTestInProgress) {
        return OwnKeyStatus(Strings.ownKeyModelChecking(model), StatusKind.Progress)
    }
    return when (val status = state.ownKeyAgentStatus) {
        // No status and an untested one read the same: the row stays empty.
        null,
        OwnKeyAgentStatus.NotTested,
        -> null
        is OwnKeyAgentStatus.Verified -> OwnKeyStatus(Strings.ownKeyModelReady(model), StatusKind.Ok)
        OwnKeyAgentStatus.Ineligible -> OwnKeyStatus(Strings.ownKeyModelIneligible(model), StatusKind.Error)
        // The parsed problem is preferred over the bare error code when it yields a message.
        is OwnKeyAgentStatus.Inconclusive -> OwnKeyStatus(
            status.problem?.let { Strings.ownKeyProviderProblem(it) } ?: Strings.ownKeyModelInconclusive(model, status.errorCode),
            StatusKind.Warn,
            retry = true,
        )
        // Offered as a recovery only when plan billing would not help.
        is OwnKeyAgentStatus.RouteDenied -> OwnKeyStatus(
            Strings.personalRouteDenied(status.reason),
            StatusKind.Warn,
            retry = !status.reason.planBillingHelps,
        )
    }
}
