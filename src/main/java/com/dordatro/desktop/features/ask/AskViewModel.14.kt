package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.AIProviderSettings
import com.dordatro.desktop.core.ai.ProviderConfigurationState
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.DordatroAi
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.Local
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.OwnKey
import com.dordatro.desktop.core.ai.WorkspaceAiConfiguration.Unavailable
import com.dordatro.desktop.core.ai.WorkspaceAiConfigurationResolver
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AskViewModel(
    private val scope: CoroutineScope,
    private val providerSettings: AIProviderSettings,
    private val settings: SettingsStore,
    private val logger: Logger,
    private val providerState: MutableStateFlow<AskProviderState>,

    // Workspace route resolver. When null, the state comes from the provider settings alone.
    private val aiConfiguration: WorkspaceAiConfigurationResolver? = null,
    private val signIn: (suspend () -> Boolean)? = null,

    // Cancels the in-flight sign-in flow (the Ask sign-in gates' Cancel).
    private val cancelSignIn: () -> Unit,

    // Local AI status text shown when Local AI isn't ready.
    private val localStatus: (() -> String?)? = null,
) {
    private var signInAttempt = 0

    /**
     * True only after a resolved DordatroAi or OwnKey route with the setting on. Without a resolver
     * it keeps its last value.
     */
    private var protectedCloud = false

    /** Reopens the in-flight sign-in for the trial or sign-in gate of the active workspace. */
    private suspend fun reopenSignIn() {
        val state = localFor(activeWorkspaceId)
        when {
            // The trial gate is checked first, so if both gates are signing in only the trial flow
            // reopens.
            state.trialGate == TrialGateUi.SigningIn -> startTrialAndSend(reopen = true)
            state.signInGate == SignInGateUi.SigningIn -> signInAndContinue(reopen = true)
            else -> Unit
        }
    }

    /**
     * Cancels the in-flight sign-in: bumps the attempt counter, runs [cancelSignIn] and updates the
     * workspace's local state. No-op outside a sign-in gate.
     */
    private fun cancelSignInAttempt() {
        // Captured once so the update below targets the workspace that was checked.
        val workspaceId = activeWorkspaceId
        val state = localFor(workspaceId)
        // Returns without touching the counter or the flow when neither gate is signing in.
        if (state.trialGate != TrialGateUi.SigningIn && state.signInGate != SignInGateUi.SigningIn) return
        // Incremented on every cancel and never reset, so it already differs from any value read
        // before this cancel.
        signInAttempt += 1
        cancelSignIn()
        updateLocal(workspaceId, ::clearSignInAttemptState)
    }

    /**
     * Identity changed underneath the panel. Re-resolves the provider state and, when the active
     * workspace shows a sign-in invitation with a pending question and sign-in is no longer
     * required, sends that question again through [sendQuestion].
     */
    suspend fun onAccountChanged() {
        // Resolved first so the check below sees the state for the new identity.
        providerState.value = resolveProviderState()
        val workspaceId = activeWorkspaceId
        val state = localFor(workspaceId)
        // With no pending question, only the provider state is refreshed.
        val question = state.pendingQuestion ?: return
        // A gate already in SigningIn is left to its own flow. Only a shown invitation is resent,
        // and only once sign-in is no longer required.
        if (state.signInGate != null && state.signInGate != SignInGateUi.SigningIn &&
            providerState.value !is AskProviderState.SignInRequired
        ) {
            continueAfterSignIn(workspaceId, question)
        }
    }

    /** Updates the workspace's local state and sends the pending question again. */
    private fun continueAfterSignIn(workspaceId: String, question: String) {
        updateLocal(workspaceId, ::continueAfterSignInState)
        sendQuestion(question, true)
    }

    fun refreshProviderState() {
        // Resolution suspends, so it runs in `scope` and the flow updates when it finishes.
        scope.launch { providerState.value = resolveProviderState() }
    }

    /**
     * The panel's provider state: resolved through [resolveRoute] when a workspace resolver is
     * present, otherwise derived from the provider settings. Failures are logged and reported as
     * [AskProviderState.NotConfigured].
     */
    private suspend fun resolveProviderState(): AskProviderState = try {
        val resolver = aiConfiguration
        if (resolver != null) {
            resolveRoute(resolver, activeWorkspaceId)
        } else {
            // This `when` is used as a value with no else, so a new Reason must be mapped here
            // before it compiles.
            when (val config = providerSettings.configurationState()) {
                is ProviderConfigurationState.Configured -> AskProviderState.Ready
                is ProviderConfigurationState.NotConfigured -> when (config.reason) {
                    ProviderConfigurationState.Reason.API_KEY_MISSING,
                    ProviderConfigurationState.Reason.PROVIDER_UNAVAILABLE,
                    ProviderConfigurationState.Reason.MODEL_NOT_CHOSEN,
                        -> AskProviderState.NotConfigured

                    ProviderConfigurationState.Reason.SECRET_STORE_UNAVAILABLE ->
                        AskProviderState.SecretStoreUnavailable
                }
            }
        }
    } catch (exception: Exception) {
        // Only the exception's class name is logged, not its message.
        logger.warn("ask_provider_state_failed", "cause" to exception::class.simpleName)
        AskProviderState.NotConfigured
    }

    /**
     * Resolves the workspace's route, records it, stores whether the conversation is protected
     * cloud traffic, and derives the panel state from the route.
     */
    private suspend fun resolveRoute(
        resolver: WorkspaceAiConfigurationResolver,
        workspaceId: String,
    ): AskProviderState {
        val config = resolver.resolve(workspaceId)
        // Recorded for every route, including Unavailable, before the panel state is derived.
        setResolvedRoute(config.route)
        // Every other route passes null.
        rememberOwnKey(config as? OwnKey)
        // Only cloud routes (account unlock or own key) use the PII protection setting; a failed
        // settings read counts as unprotected.
        protectedCloud = when (config) {
            is DordatroAi, is OwnKey -> settings.runCatching { get().cloudPiiProtection }.getOrDefault(false)
            else -> false
        }
        when (config) {
            // Dordatro AI: refresh the usage line, then apply the Agent guidance.
            is DordatroAi -> {
                refreshUsage(workspaceId)
                return agentGuidance(workspaceId)
            }

            // Own key: the state comes from the Agent guidance.
            is OwnKey -> {
                return agentGuidance(workspaceId)
            }
            is Local -> return AskProviderState.Ready
            is Unavailable -> return when (config.reason) {
                WorkspaceAiConfiguration.Reason.SECRET_STORE_UNAVAILABLE ->
                    AskProviderState.SecretStoreUnavailable

                // Sign-in is offered only when a sign-in action is available.
                WorkspaceAiConfiguration.Reason.NOT_SIGNED_IN -> if (signIn != null) {
                    AskProviderState.SignInRequired
                } else {
                    AskProviderState.NotConfigured
                }

                // The fallback text applies when there is no status callback or it returns null.
                WorkspaceAiConfiguration.Reason.LOCAL_NOT_READY -> AskProviderState.LocalNotReady(
                    localStatus?.invoke() ?: "Local AI isn't ready yet. Check Settings.",
                )

                else -> AskProviderState.NotConfigured
            }
        }
    }
}
