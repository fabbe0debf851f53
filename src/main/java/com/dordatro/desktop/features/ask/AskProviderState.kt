package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.agent.IneligibilityReason

/** Why the active selection can't answer — one state each. */
sealed interface AskProviderState {
    /** First resolve in flight. */
    data object Checking : AskProviderState

    /**
     * The one state in which the active selection can answer; every other state names what blocks
     * it, or that the first resolve is still in flight.
     */
    data object Ready : AskProviderState

    /** No provider routed anywhere. */
    data object NotConfigured : AskProviderState

    /** BYOK routed but the secret store is keyless — configured, yet no answer possible. */
    data object SecretStoreUnavailable : AskProviderState

    /** The selected model is not one of the eligible agent models. */
    data class AgentModelIneligible(
        val reason: IneligibilityReason,
    ) : AskProviderState

    /** The local engine is selected but unloaded or mid-load — carries the live status line to show. */
    data class LocalNotReady(
        val status: String,
    ) : AskProviderState

    /** Cloud sign-in is the gate. */
    data object SignInRequired : AskProviderState
}
