package com.dordatro.desktop.features.settings

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.agent.ModelEligibility
import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.AiUsageView
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.ai.eligibility.PersonalRoute
import com.dordatro.desktop.core.ai.eligibility.RouteEligibility
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.platform.LocalDeviceDefaults
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * The Dordatro ports and the route gate are optional. Without the ports, activation and usage calls
 * return without doing anything; without the gate, route access is left untouched.
 */
@StabilityInferred(parameters = 0)
class AiSettingsViewModel(
    private val scope: CoroutineScope,
    private val dordatro: DordatroAiSettingsPorts? = null,
    private val routeEligibility: (suspend (PersonalRoute) -> RouteEligibility)? = null,
) {

    private val state = MutableStateFlow(AiSettingsUiState())

    /**
     * Refresh the gate ([routeEligibility]) for the route the pane is about to use. Without a wired port nothing
     * changes; a route that isn't gated clears the route access; otherwise [RouteAccessUi.Checking] until decided.
     * An error thrown by the check is not caught here.
     */
    private suspend fun refreshRouteAccess() {
        val check = routeEligibility ?: return
        val current = state.value
        // An explicitly chosen route takes precedence; otherwise the route the pane would actually
        // fall back to is the one checked.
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
        // Checking is published before the suspending check, so the pane shows a pending state
        // while the verdict is out.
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
        val before = ports.usage.snapshot(ports.workspaceId)
        val after = ports.usage.refresh(ports.workspaceId)
        // This is an identity check, so a refresh that returns a new but equal snapshot is not
        // stale. A null result is never stale.
        showUsage(after, stale = after != null && after === before)
    }

    private fun showUsage(snapshot: DordatroAiUsageService.UsageSnapshot?, stale: Boolean) {
        val view = snapshot?.view
        state.update {
            it.copy(
                usage = view?.toMeter(snapshot!!.fetchedAt, stale),
                upstreamLabel = view?.upstreamLabel ?: it.upstreamLabel,
            )
        }
    }

    private fun AiUsageView.toMeter(fetchedAt: Instant, stale: Boolean): UsageMeterUi = UsageMeterUi(
        unit = unit,
        used = pool.used,
        allowance = pool.allowance,
        reserved = pool.reserved,
        warning = pool.warning,
        periodEndsAt = periodEndsAt,
        creditBalance = creditBalance,
        memberCap = member?.cap,
        memberUsed = member?.used,
        upstreamLabel = upstreamLabel,
        fetchedAt = fetchedAt,
        stale = stale,
        trialDay = trialDay,
    )

    /** Start the device flow, then chain straight into the poll. [inProgress] is held for the whole journey. */
    private fun activate() {
        val ports = dordatro ?: return
        val activation = state.value.activation
        // The guard and the flag set just below run before the launch. A second call made before
        // the coroutine starts therefore returns here.
        if (activation.inProgress) return
        state.update { it.copy(operationError = null, activation = it.activation.copy(inProgress = true)) }
        scope.launch {
            try {
                val started = ports.account.startActivation()
                state.update {
                    it.copy(
                        activation = it.activation.copy(
                            inProgress = true,
                            phase = ActivationPhase.PendingApproval(
                                userCode = started.userCode,
                                verificationUri = started.verificationUri,
                            ),
                        ),
                    )
                }
                val outcome = ports.account.poll(started.deviceCode, started.intervalSeconds, state)
                val phase = when (outcome) {
                    is ActivationOutcome.Activated -> {
                        // The cached snapshot is shown at once. The phase stays PendingApproval
                        // with inProgress held until the gate and usage refreshes finish.
                        showUsage(ports.usage.snapshot(ports.workspaceId), stale = false)
                        refreshRouteAccess()
                        refreshUsage()
                        ActivationPhase.Activated(email = outcome.email)
                    }
                    ActivationOutcome.Expired -> ActivationPhase.Failed(AiSettingsUiError.ActivationExpired)
                    is ActivationOutcome.Failed -> ActivationPhase.Failed(outcome.error)
                }
                // A fresh ActivationUi replaces the old one, so any other activation field goes
                // back to its default.
                state.update {
                    it.copy(activation = ActivationUi(phase = phase, inProgress = false))
                }
            } catch (e: AccountException) {
                val message = activationError(e)
                state.update {
                    it.copy(
                        activation = ActivationUi(
                            phase = ActivationPhase.Failed(message),
                            inProgress = false,
                        ),
                    )
                }
            }
        }
    }

    /** Map an [AccountException]'s code to its typed activation error. */
    private fun activationError(e: AccountException): AiSettingsUiError = when (e.code) {
        AccountErrorCode.NOT_SIGNED_IN -> AiSettingsUiError.ActivationSignInRequired
        AccountErrorCode.ACCOUNT_DEVICE_CONFLICT -> AiSettingsUiError.ActivationDeviceConflict
        AccountErrorCode.DEVICE_LIMIT_REACHED -> AiSettingsUiError.ActivationDeviceLimit
        else -> AiSettingsUiError.ActivationFailed(e.code.name)
    }

    /** Run an operation with the busy flag set and the previous operation error cleared; ignored while one runs. */
    private fun runOperation(block: suspend () -> Unit) {
        if (state.value.inProgress) return
        state.update { it.copy(inProgress = true, operationError = null) }
        scope.launch {
            try {
                block()
            } finally {
                // The busy flag is cleared even when the block throws. The operation error was
                // already cleared at the start.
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
            // Drops the host suffix: "MacBook Pro (office)" becomes "MacBook Pro".
            val base = name.substringBefore(" (")
            // The regex also splits case changes inside a word. "MacBook Pro" gives "Mac", "Book",
            // "Pro", hence "MB". An all-caps run stays one word, so "ABC" gives "AB".
            val words = base.split(" ", "-")
                .flatMap { part -> Regex("[A-Z]+[a-z0-9]*|[a-z0-9]+").findAll(part).map { it.value } }
                .filter { it.isNotBlank() }
            return when {
                words.size >= 2 -> "${words[0].first()}${words[1].first()}".uppercase()
                words.size == 1 -> words[0].take(2).uppercase()
                else -> name.take(2).uppercase()
            }
        }

        /** The device name from [LocalDeviceDefaults], or "My Computer" when it isn't known. */
        fun defaultHostName(): String = LocalDeviceDefaults.deviceNameIfKnown("My Computer")
    }
}
