/*
 * Holds the editable Team AI policy form as a single state flow and drives the gateway calls
 * behind it. Field edits only rewrite local state, while Refresh and Save launch coroutines in the
 * given scope. Load and save both end in apply on success, which replaces every form field with
 * the server's values. A failed save with a conflict or stale-version code runs load before
 * returning, so the form shows the server copy alongside the conflict message.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.ai.team.TeamAiGatewayEndpoint
import com.dordatro.desktop.core.ai.team.TeamAiGatewayErrorCode
import com.dordatro.desktop.core.ai.team.TeamAiGatewayException
import com.dordatro.desktop.core.ai.team.TeamAiPolicy
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Editor for the Team AI policy and its upstream label. Saving sends the
 * loaded policy version back; a conflict or stale-version error reloads the
 * current policy from the server.
 */
internal class TeamAiPolicyViewModel(
    private val scope: CoroutineScope,
    private val binding: TeamSessionBinding,
    private val controlSession: TeamControlSession,
    private val gateway: TeamAiGatewayEndpoint,
) {
    /**
     * Every action and gateway result writes through update, and the UI observes only the
     * read-only view.
     */
    private val mutableState = MutableStateFlow(TeamAiPolicyUiState())
    val state: StateFlow<TeamAiPolicyUiState> = mutableState

    fun onAction(action: TeamAiPolicyAction) {
        when (action) {
            TeamAiPolicyAction.Refresh -> scope.launch { load() }
            is TeamAiPolicyAction.ModeChanged ->
                mutableState.update { it.copy(mode = action.mode, savedNotice = false) }
            is TeamAiPolicyAction.ResidualCheckChanged ->
                mutableState.update { it.copy(residualCheckEnabled = action.enabled, savedNotice = false) }
            is TeamAiPolicyAction.MemberDefaultCapChanged ->
                mutableState.update {
                    // Non-digits are dropped as the user types, so "1,000" is stored as "1000".
                    it.copy(memberDefaultCapText = action.value.filter(Char::isDigit), savedNotice = false)
                }
            TeamAiPolicyAction.Save -> scope.launch { save() }
        }
    }

    private suspend fun load() {
        // Clearing savedNotice and error here is why save must restore its own message after a
        // reload.
        mutableState.update { it.copy(loading = true, error = null, savedNotice = false) }
        try {
            val policy = gateway.policy(controlSession.controlToken(binding))
            apply(policy)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the launched coroutine stops instead of reporting a load
            // error.
            throw error
        } catch (error: Exception) {
            mutableState.update { it.copy(loading = false, saving = false, error = message(error)) }
        }
    }

    private suspend fun save() {
        val current = state.value
        // With no loaded version there is nothing to send as the expected version, so save does
        // nothing.
        val baseVersion = current.policyVersion ?: return
        // An empty field becomes a null cap. A string of digits too long for a Long yields null,
        // and "0" yields 0, so both are rejected below.
        val cap = current.memberDefaultCapText.trim().takeIf { it.isNotEmpty() }?.toLongOrNull()
        if (current.memberDefaultCapText.trim().isNotEmpty() && (cap == null || cap <= 0)) {
            mutableState.update {
                it.copy(error = "Enter a whole number of tokens greater than zero, or leave the cap empty.")
            }
            return
        }
        // The save uses the snapshot read above, so later edits are not part of this request.
        mutableState.update { it.copy(saving = true, error = null, savedNotice = false) }
        try {
            val policy = gateway.updatePolicy(
                controlToken = controlSession.controlToken(binding),
                expectedPolicyVersion = baseVersion,
                mode = current.mode,
                residualCheckEnabled = current.residualCheckEnabled,
                memberDefaultCapTokens = cap,
            )
            apply(policy, saved = true)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val code = (error as? TeamAiGatewayException)?.code
            mutableState.update { it.copy(saving = false, error = message(error)) }
            // On a conflict or stale version, reload the server's current policy.
            if (code == TeamAiGatewayErrorCode.POLICY_CONFLICT || code == TeamAiGatewayErrorCode.POLICY_VERSION_STALE) {
                // If the reload succeeds, apply clears the error set just above.
                load()
                // This puts the conflict message back after a successful reload, but keeps the
                // load error if the reload failed.
                mutableState.update { it.copy(error = it.error ?: message(error)) }
            }
        }
    }

    /**
     * The saved flag is true only after a save, so the notice appears after saving and not after a
     * load.
     */
    private fun apply(policy: TeamAiPolicy, saved: Boolean = false) {
        mutableState.update {
            it.copy(
                loading = false,
                saving = false,
                policyVersion = policy.policyVersion,
                mode = policy.mode,
                residualCheckEnabled = policy.residualCheckEnabled,
                memberDefaultCapText = policy.memberDefaultCapTokens?.toString().orEmpty(),
                upstreamLabel = policy.upstreamLabel,
                savedNotice = saved,
                error = null,
            )
        }
    }

    /**
     * Any exception other than a role or version error, including a failed save, gets the generic
     * loading message.
     */
    private fun message(error: Exception): String {
        val code = (error as? TeamAiGatewayException)?.code
        return when (code) {
            TeamAiGatewayErrorCode.ROLE_FORBIDDEN -> "Only the Team Owner can change the AI policy."
            TeamAiGatewayErrorCode.POLICY_CONFLICT, TeamAiGatewayErrorCode.POLICY_VERSION_STALE ->
                "The policy changed on the server since you loaded it. Review the current policy and try again."
            else -> "The Team AI policy could not be loaded. Check your connection and try again."
        }
    }
}
