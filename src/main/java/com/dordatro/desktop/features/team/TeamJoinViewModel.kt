/*
 * Drives the Team join flow as a state machine and publishes the current screen as a StateFlow of
 * TeamJoinUiState. Construction launches start, which runs the suspend setup and then either
 * resumes a pending join or discovers memberships. User actions arrive through onAction, and most
 * run as coroutines in the supplied scope, each wrapped by guarded. The usual path is discovery,
 * then a chosen or auto-selected membership, the Registering form, join, and a polling job that
 * checks approval every pollIntervalMillis until activation succeeds or a terminal status blocks.
 * Mutable fields carry operations, the last discovery, the poll job, and the team name and request
 * time shown while waiting.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.team.TeamMembershipSummary
import com.dordatro.desktop.core.data.team.JoinDiscovery
import com.dordatro.desktop.core.data.team.JoinResult
import com.dordatro.desktop.core.data.team.JoinStatus
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamJoinErrorCode
import com.dordatro.desktop.core.data.team.TeamJoinException
import com.dordatro.desktop.core.data.team.TeamJoinOperations
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.TeamPrincipalProfile
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.ui.Strings

import java.time.Clock
import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * setup is invoked again on every start, including Retry. onJoined is called only from
 * OpenWorkspace while the screen is Joined.
 */
class TeamJoinViewModel(
    private val scope: CoroutineScope,
    private val setup: suspend () -> TeamJoinSetup,
    private val pollIntervalMillis: Long = DEFAULT_POLL_INTERVAL_MILLIS,
    private val onJoined: (WorkspaceId) -> Unit = {},
    /**
     * Optional logger for unexpected failures; the failure `type` attribute
     * is the throwable's class name. `null` logs nothing.
     */
    private val logger: Logger? = null,
    /**
     * Usage telemetry; records a completed join. The default is the no-op
     * reporter.
     */
    private val usage: UsageReporter = UsageReporter.None,
    private val clock: Clock = Clock.systemUTC(),
) {
    // Writable within the module. state is the read-only view of this same flow, and it starts at
    // Loading.
    internal val mutable = MutableStateFlow<TeamJoinUiState>(TeamJoinUiState.Loading)
    val state: StateFlow<TeamJoinUiState> = mutable

    // Null until a setup returns Ready. Every action that needs it returns early while it is null,
    // so actions before setup finishes do nothing.
    private var operations: TeamJoinOperations? = null
    // The last Candidates outcome. select, register and back look memberships up here, so they act
    // on the list the user saw instead of fetching it again.
    private var discovered: JoinDiscovery.Candidates? = null
    // start and beginPolling cancel the previous job before replacing it, which keeps at most one
    // approval loop running at a time.
    private var pollJob: Job? = null
    // The chosen team's display name, set once registration succeeds. It is carried into
    // AwaitingApproval, Activating and Joined, and stays null when a pending join is resumed in a
    // fresh view model.
    private var joining: String? = null
    // Time of the join request, taken from the injected clock, and shown while awaiting approval.
    private var askedAt: Instant? = null

    init {
        // Runs as soon as the view model is built, so the screen moves off Loading without any
        // action.
        scope.launch { guarded { start() } }
    }

    // Suspend steps launch as separate coroutines and can overlap. Select and the text edits run
    // synchronously on the caller's thread.
    fun onAction(action: TeamJoinAction) {
        when (action) {
            TeamJoinAction.SignIn -> scope.launch { guarded { signIn() } }
            TeamJoinAction.Retry -> scope.launch { guarded { start() } }
            TeamJoinAction.Refresh -> scope.launch { guarded { refresh() } }
            is TeamJoinAction.Select -> select(action.organizationId)
            is TeamJoinAction.DeviceNameChanged -> updateRegistering {
                // Editing clears any earlier error. updateRegistering ignores the edit if the
                // screen has already left Registering.
                it.copy(deviceName = action.value, error = null)
            }
            is TeamJoinAction.WorkspaceNameChanged -> updateRegistering {
                it.copy(workspaceName = action.value, error = null)
            }
            TeamJoinAction.Register -> scope.launch { guarded { register() } }
            TeamJoinAction.Back -> scope.launch { guarded { back() } }
            TeamJoinAction.OpenWorkspace -> {
                // Ignored unless the screen is Joined.
                val joined = mutable.value as? TeamJoinUiState.Joined ?: return
                onJoined(joined.workspaceId)
            }
        }
    }

    /**
     * Runs a step. Anything that escapes it gets a fixed, actionable message
     * instead of crashing the surface.
     */
    private suspend fun guarded(block: suspend () -> Unit) {
        // Catches cancellation first and rethrows it; only other throwables reach the fallback
        // screen.
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Structured cancellation must propagate.
            throw cancelled
        } catch (unexpected: Throwable) {
            // Only the class simple name is attached as type, so the log attribute carries no
            // message text.
            logger?.error(
                "team_join_unexpected_failure",
                unexpected,
                "type" to unexpected::class.simpleName,
            )
            // The fallback keeps the sign-in address when operations exists, so the user can sign
            // in again from this screen.
            mutable.value = TeamJoinUiState.SignedOut(
                error = "Joining could not continue on this device. Try again, and if it " +
                    "keeps failing report the app version to your Team Owner.",
                signInUrl = operations?.signInUrl?.value,
            )
        }
    }

    internal suspend fun start() {
        // Cancels any loop from an earlier run so Retry does not leave two pollers writing state;
        // the cancellation is not awaited.
        pollJob?.cancel()
        mutable.value = TeamJoinUiState.Loading
        val ops = when (val ready = setup()) {
            is TeamJoinSetup.Ready -> {
                operations = ready.operations
                ready.operations
            }
            // IdentityNotConfigured ends here without changing operations.
            TeamJoinSetup.IdentityNotConfigured -> {
                mutable.value = TeamJoinUiState.IdentityNotConfigured
                return
            }
        }
        // A join already pending from an earlier run resumes polling.
        ops.pendingJoin()?.let { resume ->
            beginPolling(ops, resume)
            return
        }
        // ProviderUnavailable still goes to discovery, which reports an unreachable service as a
        // retryable Blocked screen. Any other stored state shows SignedOut with no error.
        val stored = ops.identityState.value
        if (stored is AuthSessionState.Active || stored is AuthSessionState.ProviderUnavailable) {
            discover(ops)
        } else {
            mutable.value = TeamJoinUiState.SignedOut()
        }
    }

    /**
     * Signs the user in. The sign-in address is surfaced for the whole
     * attempt.
     */
    internal suspend fun signIn() {
        val ops = operations ?: return
        // Shows the current address, which may be null, until the watcher sees a non-null one.
        mutable.value = TeamJoinUiState.Authenticating(signInUrl = ops.signInUrl.value)
        // A separate coroutine rewrites Authenticating with each new non-null address. A null
        // never clears a shown address. The finally block cancels it on success, on failure and on
        // any escaping exception.
        val urlWatcher = scope.launch {
            ops.signInUrl.collectLatest { url ->
                if (url != null) {
                    mutable.value = TeamJoinUiState.Authenticating(signInUrl = url)
                }
            }
        }
        try {
            ops.signIn()
            discover(ops)
        } catch (failure: TeamJoinException) {
            mutable.value = TeamJoinUiState.SignedOut(
                error = when (failure.code) {
                    TeamJoinErrorCode.PROVIDER_UNAVAILABLE ->
                        "The Team service could not be reached. Nothing was changed; try again."
                    else -> "Sign-in did not complete."
                },
                signInUrl = ops.signInUrl.value,
            )
        } finally {
            urlWatcher.cancel()
        }
    }

    // refresh and back pass autoSelect false so the user stays on the chooser even when a single
    // option exists.
    private suspend fun discover(ops: TeamJoinOperations, autoSelect: Boolean = true) {
        mutable.value = TeamJoinUiState.Discovering
        when (val outcome = ops.discover()) {
            JoinDiscovery.SignedOut -> mutable.value = TeamJoinUiState.SignedOut()
            is JoinDiscovery.NoMembership -> mutable.value = TeamJoinUiState.NoMembership
            is JoinDiscovery.Unavailable -> mutable.value = TeamJoinUiState.Blocked(
                message = "The Team service could not be reached. Nothing was changed; try again.",
                retryable = true,
            )
            is JoinDiscovery.Candidates -> {
                discovered = outcome
                val joinable = outcome.joinable
                // Example: one membership that is joinable goes straight to Registering, but two
                // memberships with one joinable show the chooser, so the unjoinable one stays
                // visible.
                if (autoSelect && joinable.size == 1 && outcome.memberships.size == 1) {
                    // A single joinable membership skips the chooser.
                    enterRegistering(ops, joinable.single())
                } else {
                    mutable.value = TeamJoinUiState.ChoosingOrganization(
                        outcome.memberships.map { it.toUi() },
                    )
                }
            }
        }
    }

    internal suspend fun refresh() {
        val ops = operations ?: return
        // Refresh only applies on the chooser screen.
        if (mutable.value !is TeamJoinUiState.ChoosingOrganization) return
        discover(ops, autoSelect = false)
    }

    private fun select(organizationId: String) {
        val ops = operations ?: return
        val outcome = discovered ?: return
        // Matches on the organization id's string value; an unknown id is ignored.
        val selected = outcome.memberships.firstOrNull { it.organizationId.value == organizationId }
            ?: return
        // canChooseAnother lets back leave this screen and rediscover.
        if (!selected.isJoinable) {
            // Explain why it cannot be joined; no retry is offered.
            mutable.value = TeamJoinUiState.Blocked(
                message = notJoinableMessage(selected),
                retryable = false,
                canChooseAnother = true,
            )
            return
        }
        enterRegistering(ops, selected)
    }

    private fun enterRegistering(ops: TeamJoinOperations, membership: TeamMembershipSummary) {
        // The workspace name defaults to the membership display name, or to "Team workspace" when
        // that is null.
        mutable.value = TeamJoinUiState.Registering(
            candidate = membership.toUi(),
            deviceName = ops.defaultDeviceName,
            workspaceName = membership.displayName ?: "Team workspace",
        )
    }

    internal suspend fun register() {
        val ops = operations ?: return
        // Proceeds only from Registering, with a discovery in hand and the candidate still present
        // in it.
        val current = mutable.value as? TeamJoinUiState.Registering ?: return
        val outcome = discovered ?: return
        val membership = outcome.memberships
            .firstOrNull { it.organizationId.value == current.candidate.organizationId } ?: return
        // The submitting flag makes a repeated Register a no-op while a join is in flight. Blank
        // names are rejected here, and only the device name is trimmed before sending.
        if (current.deviceName.isBlank() || current.workspaceName.isBlank() || current.submitting) {
            return
        }
        // Setting submitting also disables back for the duration of the request.
        mutable.value = current.copy(submitting = true, error = null)
        try {
            when (
                val result = ops.join(
                    membership = membership,
                    providerEnvironment = outcome.providerEnvironment,
                    deviceDisplayName = current.deviceName.trim(),
                    workspaceDisplayName = current.workspaceName,
                )
            ) {
                is JoinResult.DeviceBlocked -> {
                    mutable.value = TeamJoinUiState.Blocked(
                        message = "This device is blocked in this Team. Your Personal workspace" +
                            " is unaffected. Ask a Team Owner or Admin.",
                        retryable = false,
                        canChooseAnother = true,
                    )
                    return
                }
                is JoinResult.Registered -> {
                    // The SAS words come from the join result and are shown for the whole approval
                    // wait.
                    val sas = ops.targetSasWords(result)
                    joining = current.candidate.displayName
                    askedAt = clock.instant()
                    beginPolling(ops, result.profile, sas)
                }
            }
        } catch (failure: TeamJoinException) {
            val message = joinFailureMessage(failure.code)
            // A retryable failure keeps the form with an inline error and re-enables submit.
            // Otherwise the screen blocks, offers retry only for SIGNED_OUT, and offers another
            // organization only for team-specific codes.
            if (failure.retryable) {
                mutable.value = current.copy(
                    submitting = false,
                    error = message,
                )
            } else {
                mutable.value = TeamJoinUiState.Blocked(
                    message = message,
                    retryable = failure.code == TeamJoinErrorCode.SIGNED_OUT,
                    canChooseAnother = failure.code in TEAM_SPECIFIC_JOIN_FAILURES,
                )
            }
        }
    }

    private fun beginPolling(
        ops: TeamJoinOperations,
        profile: TeamPrincipalProfile,
        sasWords: List<String>? = null,
    ) {
        // Replaces any running loop.
        pollJob?.cancel()
        // Shows AwaitingApproval before the first poll so the screen changes immediately.
        mutable.value = awaitingApproval(profile.workspaceId, sasWords)
        pollJob = scope.launch {
            // Polls at once, then waits between polls. Example: at 10_000 ms, polls start at 0,
            // then about 10 s after each poll finishes, until pollOnce returns false.
            while (isActive) {
                if (!pollOnce(ops, profile, sasWords)) return@launch
                delay(pollIntervalMillis)
            }
        }
    }

    /** @return whether polling should continue. */
    private suspend fun pollOnce(
        ops: TeamJoinOperations,
        profile: TeamPrincipalProfile,
        sasWords: List<String>?,
    ): Boolean = when (val status = ops.pollStatus(profile)) {
        // Waiting, Offline and BillingSuspended keep polling with an optional note. Approved
        // defers to activateOnce, and every other status blocks and stops.
        JoinStatus.AwaitingApproval -> {
            mutable.value = awaitingApproval(profile.workspaceId, sasWords)
            true
        }
        // If activation is still waiting, the loop continues, so a later poll sees Approved again
        // and retries activation.
        JoinStatus.Approved -> activateOnce(ops, profile.workspaceId)
        JoinStatus.Offline -> {
            mutable.value = awaitingApproval(
                profile.workspaceId,
                sasWords,
                note = "The Team service could not be reached. Nothing was changed; try again.",
            )
            true
        }
        JoinStatus.BillingSuspended -> {
            mutable.value = awaitingApproval(
                profile.workspaceId,
                sasWords,
                note = "This Team is billing-suspended. Approval can still arrive, but Team " +
                    "content stays locked until billing is restored.",
            )
            true
        }
        JoinStatus.SignedOut -> terminal(
            "You were signed out. Sign in again to continue.",
            retryable = true,
        )
        JoinStatus.DeviceBlocked -> terminal(
            "This device is blocked in this Team. Your Personal workspace is unaffected." +
                " Ask a Team Owner or Admin.",
            retryable = false,
            canChooseAnother = true,
        )
        is JoinStatus.MembershipNotActive -> terminal(
            Strings.teamJoinMembershipNotActive(status.state),
            retryable = false,
            canChooseAnother = true,
        )
        JoinStatus.NotRegistered -> terminal(
            "The server no longer lists this device for the Team. Register it again.",
            retryable = true,
            canChooseAnother = true,
        )
    }

    /** @return whether polling should continue. */
    private suspend fun activateOnce(ops: TeamJoinOperations, workspaceId: WorkspaceId): Boolean {
        mutable.value = TeamJoinUiState.Activating(
            workspaceId = workspaceId,
            teamName = joining,
        )
        // Any non-cancellation exception is treated as waiting on the server authority, so the
        // loop tries again later instead of ending.
        val activation = try {
            ops.activate(workspaceId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ignored: Exception) {
            TeamActivationResult.Waiting(TeamActivationResult.Reason.SERVER_AUTHORITY_UNAVAILABLE)
        }
        return when (activation) {
            TeamActivationResult.Activated -> {
                // Returning false ends the loop, so a loop records the join event at most once.
                mutable.value = TeamJoinUiState.Joined(workspaceId, joining)
                usage.track(UsageEvent.TeamJoined)
                false
            }
            is TeamActivationResult.Waiting -> {
                // Fixed phrase for the reason; never the raw error text.
                mutable.value = TeamJoinUiState.Activating(
                    workspaceId = workspaceId,
                    note = Strings.teamJoinActivationWaiting(activation.reason.name),
                    teamName = joining,
                )
                true
            }
        }
    }

    // Reads joining and askedAt at call time, so each poll shows the current values.
    private fun awaitingApproval(
        workspaceId: WorkspaceId,
        sasWords: List<String>?,
        note: String? = null,
    ): TeamJoinUiState.AwaitingApproval = TeamJoinUiState.AwaitingApproval(
        workspaceId = workspaceId,
        sasWords = sasWords,
        note = note,
        teamName = joining,
        askedAt = askedAt,
    )

    private fun terminal(
        message: String,
        retryable: Boolean,
        canChooseAnother: Boolean = false,
    ): Boolean {
        // The shared exit for terminal statuses; returning false stops the poll loop.
        mutable.value = TeamJoinUiState.Blocked(message, retryable, canChooseAnother)
        return false
    }

    internal suspend fun back() {
        val ops = operations ?: return
        val current = mutable.value
        // Back applies from an idle form, from the approval wait, and from a Blocked screen that
        // offers another organization.
        val canGoBack = (current is TeamJoinUiState.Registering && !current.submitting) ||
            current is TeamJoinUiState.AwaitingApproval ||
            (current is TeamJoinUiState.Blocked && current.canChooseAnother)
        if (!canGoBack) return
        // From the form, return to the chooser without rediscovering.
        val outcome = discovered
        // From the form, the cached discovery is reused, so no network call is made.
        if (current is TeamJoinUiState.Registering && outcome != null) {
            mutable.value = TeamJoinUiState.ChoosingOrganization(
                outcome.memberships.map { it.toUi() },
            )
            return
        }
        // Otherwise stop polling and discover again.
        mutable.value = TeamJoinUiState.Discovering
        pollJob?.cancelAndJoin()
        pollJob = null
        discover(ops, autoSelect = false)
    }

    /**
     * A transition only applies while the Registering screen is still
     * current.
     */
    private fun updateRegistering(
        transform: (TeamJoinUiState.Registering) -> TeamJoinUiState.Registering,
    ) {
        // No-op once the screen has moved on, which drops late edits.
        val current = mutable.value as? TeamJoinUiState.Registering ?: return
        mutable.value = transform(current)
    }

    companion object {
        /** Delay between approval polls. */
        const val DEFAULT_POLL_INTERVAL_MILLIS: Long = 10_000

        /**
         * The error codes for which picking a different organization may still succeed.
         */
        private val TEAM_SPECIFIC_JOIN_FAILURES: Set<TeamJoinErrorCode> = setOf(
            TeamJoinErrorCode.MEMBERSHIP_NOT_ACTIVE,
            TeamJoinErrorCode.ORGANIZATION_NOT_READY,
        )
    }
}
