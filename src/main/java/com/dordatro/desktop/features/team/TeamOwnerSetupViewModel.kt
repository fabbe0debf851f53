/*
 * Runs the Team owner setup as a state machine that publishes one UI state at a time through a
 * StateFlow. UI actions come in through onAction, and most of them launch a coroutine in the given
 * scope inside guarded, so any unexpected failure ends in a retryable Blocked screen. The flow
 * goes from start (resolve operations, watch identity) to sign-in and discovery, then to confirm
 * with a probe, prepare the recovery material, save the package, complete, and activate the
 * workspace. The mutable fields carry the resolved operations, the discovery result, the selection
 * and the prepared material between these steps, and every step returns early when the state it
 * needs is absent.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.data.team.OwnerSetupDiscovery
import com.dordatro.desktop.core.data.team.PendingOwnerSetup
import com.dordatro.desktop.core.data.team.PreparedFirstOwnerSetup
import com.dordatro.desktop.core.data.team.TeamActivationResult
import com.dordatro.desktop.core.data.team.TeamOwnerSetupOperations
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.OrgRecoveryDisclosureAcknowledgement
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.TeamRecoveryPackageFiles
import com.dordatro.desktop.ui.Strings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the Team owner setup flow: sign-in, discovery of pending Teams, confirmation,
 * recovery package creation and workspace activation.
 */
public class TeamOwnerSetupViewModel(
    private val scope: CoroutineScope,
    private val setup: suspend () -> TeamOwnerSetupSetup,
    private val files: TeamRecoveryPackageFiles,
    private val clockMillis: () -> Long,
    private val onOpenWorkspace: (WorkspaceId) -> Unit = {},
    private val logger: Logger? = null,
) {
    // Every handler writes its result here, and the UI reads it through state; it starts as
    // Loading until start resolves.
    internal val mutable = MutableStateFlow<TeamOwnerSetupUiState>(TeamOwnerSetupUiState.Loading)
    public val state: StateFlow<TeamOwnerSetupUiState> = mutable

    // Stays null until setup() returns Ready, so every action before that (or after
    // IdentityNotConfigured) returns without doing anything.
    private var operations: TeamOwnerSetupOperations? = null
    // Keeps the last Found result so that select and back can rebuild the chooser without calling
    // discover again.
    private var discovered: OwnerSetupDiscovery.Found? = null
    private var selected: PendingOwnerSetup? = null
    // Holds the recovery material from prepare until complete succeeds; savePackage and complete
    // both need it and return early when it is null.
    internal var prepared: PreparedFirstOwnerSetup? = null
    // Holds the identity watcher, so that a Retry that calls start again cancels the previous
    // collector instead of stacking a second one.
    private var identityJob: Job? = null
    internal var subject: String? = null

    init {
        // Setup begins as soon as the view model is constructed, with no action from the UI.
        scope.launch {
            guarded { start() }
        }
    }

    // Suspend-free actions (recovery toggles, links) run synchronously on the caller's thread; the
    // rest launch independent coroutines, so two quick taps can run concurrently.
    public fun onAction(action: TeamOwnerSetupAction) {
        when (action) {
            TeamOwnerSetupAction.SignIn -> scope.launch { guarded { signIn() } }
            TeamOwnerSetupAction.Retry -> scope.launch { guarded { start() } }
            TeamOwnerSetupAction.CreateTeam -> openLink { it.openPurchase() }
            TeamOwnerSetupAction.ManageBilling -> openLink { it.openBilling() }
            TeamOwnerSetupAction.ContactSupport -> openLink { it.openSupport() }
            is TeamOwnerSetupAction.Select -> scope.launch { guarded { select(action.organizationId) } }
            TeamOwnerSetupAction.Continue -> scope.launch { guarded { prepare() } }
            TeamOwnerSetupAction.Back -> scope.launch { guarded { back() } }
            TeamOwnerSetupAction.SavePackage -> scope.launch { guarded { savePackage() } }
            TeamOwnerSetupAction.ToggleCodeVisibility ->
                updateRecovery { it.copy(codeVisible = !it.codeVisible) }
            is TeamOwnerSetupAction.AcknowledgementChanged ->
                updateRecovery { it.copy(acknowledged = action.accepted) }
            TeamOwnerSetupAction.Complete -> scope.launch { guarded { complete() } }
            TeamOwnerSetupAction.OpenWorkspace -> scope.launch { guarded { openWorkspace() } }
        }
    }

    // Wraps each launched action so that a throwable other than cancellation is logged by class
    // name only and turned into a retryable Blocked state.
    internal suspend fun guarded(block: suspend () -> Unit) {
        try {
            block()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of showing an error
            // screen when the scope is cancelled.
            throw cancelled
        } catch (unexpected: Throwable) {
            logger?.error(
                "team_owner_setup_unexpected_failure",
                unexpected,
                "type" to unexpected::class.simpleName,
            )
            mutable.value = TeamOwnerSetupUiState.Blocked(
                message =
                    "Joining could not continue on this device. Try again, and if it keeps " +
                        "failing report the app version to your Team Owner.",
                retryable = true,
            )
        }
    }

    internal suspend fun start() {
        mutable.value = TeamOwnerSetupUiState.Loading
        // setup is called again on each Retry, so the operations object can change between
        // attempts.
        val ops = when (val resolved = setup()) {
            is TeamOwnerSetupSetup.Ready -> resolved.operations
            TeamOwnerSetupSetup.IdentityNotConfigured -> {
                mutable.value = TeamOwnerSetupUiState.IdentityNotConfigured
                return
            }
        }
        operations = ops
        // The watcher is started before the current identity is read, so a sign-out that happens
        // during discovery is still seen.
        watchIdentity(ops)
        when (val identity = ops.identityState.value) {
            is AuthSessionState.Active -> {
                subject = identity.subject
                discover(ops)
            }
            is AuthSessionState.ProviderUnavailable -> {
                // Discovery goes ahead even when the identity provider is unavailable; subject
                // keeps whatever value it had before.
                discover(ops)
            }
            else -> mutable.value = TeamOwnerSetupUiState.SignedOut(signInUrl = ops.signInUrl.value)
        }
    }

    private fun watchIdentity(ops: TeamOwnerSetupOperations) {
        identityJob?.cancel()
        identityJob = scope.launch {
            // Only states other than Active and ProviderUnavailable react; those two are ignored
            // here because start and signIn already drive discovery for them.
            ops.identityState.collect { session ->
                if (session !is AuthSessionState.Active &&
                    session !is AuthSessionState.ProviderUnavailable
                ) {
                    val current = mutable.value
                    // While a sign-in is in progress, intermediate signed-out emissions are
                    // ignored so the Authenticating screen is not replaced.
                    if (current is TeamOwnerSetupUiState.Authenticating) return@collect
                    // Clears all cached selection state so that no team from a previous account
                    // can be confirmed or completed after sign-out.
                    subject = null
                    discovered = null
                    selected = null
                    prepared = null
                    mutable.value = TeamOwnerSetupUiState.SignedOut(signInUrl = ops.signInUrl.value)
                }
            }
        }
    }

    // Shows Authenticating, then awaits ops.signIn(); on success it runs discovery, and on
    // AuthException it falls back to SignedOut with a message based on retryable.
    internal suspend fun signIn() {
        val ops = operations ?: return
        mutable.value = TeamOwnerSetupUiState.Authenticating(ops.signInUrl.value)
        // Mirror the sign-in URL while the browser hand-off is in flight.
        val urlJob = scope.launch {
            ops.signInUrl.collect { url ->
                (mutable.value as? TeamOwnerSetupUiState.Authenticating)?.let {
                    mutable.value = it.copy(signInUrl = url)
                }
            }
        }
        try {
            val session = ops.signIn()
            // subject becomes null when signIn returns a session other than Active, yet discovery
            // still runs.
            subject = (session as? AuthSessionState.Active)?.subject
            discover(ops)
        } catch (e: AuthException) {
            mutable.value = TeamOwnerSetupUiState.SignedOut(
                signInUrl = ops.signInUrl.value,
                error = if (e.retryable) {
                    "The Team service could not be reached. Nothing was changed; try again."
                } else {
                    "Sign-in did not complete."
                },
            )
        } finally {
            // Runs on success, failure and cancellation alike, so the URL mirror never outlives
            // the sign-in attempt.
            urlJob.cancel()
        }
    }

    // Resets discovered and selected before querying, so a failed or empty discovery leaves no
    // stale team behind.
    private suspend fun discover(ops: TeamOwnerSetupOperations) {
        mutable.value = TeamOwnerSetupUiState.Discovering
        discovered = null
        selected = null
        when (val found = ops.discover()) {
            OwnerSetupDiscovery.SignedOut ->
                mutable.value = TeamOwnerSetupUiState.SignedOut(signInUrl = ops.signInUrl.value)
            is OwnerSetupDiscovery.Unavailable ->
                mutable.value = TeamOwnerSetupUiState.Blocked(
                    message = if (found.retryable) {
                        "The Team service could not be reached. Nothing was changed; try again."
                    } else {
                        "Your Teams could not be checked. Nothing was changed; try again."
                    },
                    retryable = true,
                )
            is OwnerSetupDiscovery.Nothing -> mutable.value = TeamOwnerSetupUiState.NothingPending()
            is OwnerSetupDiscovery.Found -> {
                discovered = found
                // Example: one pending Team and no failed ones skips the chooser and goes straight
                // to Confirm; one pending Team plus one failed Team shows Choosing.
                if (found.pending.size == 1 && found.failed.isEmpty()) {
                    confirm(ops, found.pending.single())
                } else {
                    mutable.value = TeamOwnerSetupUiState.Choosing(
                        pending = found.pending.map { it.toUi() },
                        failed = found.failed.map { it.toUi() },
                    )
                }
            }
        }
    }

    // The organizationId is matched against failed entries first, then pending ones; an id found
    // in neither list is ignored.
    internal suspend fun select(organizationId: String) {
        val ops = operations ?: return
        val found = discovered ?: return
        found.failed.firstOrNull { it.organizationId.value == organizationId }?.let { failed ->
            selected = failed
            // A failed entry becomes the selection but is never probed or confirmed; it only shows
            // its Failed screen.
            mutable.value = TeamOwnerSetupUiState.Failed(failed.toUi())
            return
        }
        val team = found.pending.firstOrNull { it.organizationId.value == organizationId } ?: return
        confirm(ops, team)
    }

    // Shows Confirm with Probing, asks the operations to select the team, then replaces the probe
    // with the result or with a Blocked probe on AuthException.
    private suspend fun confirm(ops: TeamOwnerSetupOperations, team: PendingOwnerSetup) {
        selected = team
        val ui = team.toUi()
        mutable.value = TeamOwnerSetupUiState.Confirm(ui, SetupProbe.Probing)
        val probe = try {
            probeOf(ops.select(team))
        } catch (e: AuthException) {
            SetupProbe.Blocked(authFailureMessage(e), retryable = e.retryable)
        }
        // A Back or re-selection during the probe changes the anchor; never act on a stale team.
        val current = mutable.value as? TeamOwnerSetupUiState.Confirm
        if (current != null && current.team == ui) {
            mutable.value = TeamOwnerSetupUiState.Confirm(ui, probe)
        }
    }

    // Runs only from a Confirm screen whose probe is exactly Ready; in any other state Continue
    // does nothing.
    internal suspend fun prepare() {
        val ops = operations ?: return
        val current = mutable.value as? TeamOwnerSetupUiState.Confirm ?: return
        if (current.probe != SetupProbe.Ready) return
        mutable.value = TeamOwnerSetupUiState.Preparing(current.team)
        try {
            val material = ops.prepare()
            // Stored before the Recovery state is published, so savePackage and complete can
            // always find the material once that screen shows.
            prepared = material
            mutable.value = TeamOwnerSetupUiState.Recovery(
                team = current.team,
                recoveryCode = material.presentation.recoveryCode,
                previousPackageVoid = material.resumedAfterInterruption,
                status = "This computer is registered and the recovery key is created. Save " +
                    "the package and record the code, then complete setup.",
            )
        } catch (e: TeamSetupException) {
            mutable.value = TeamOwnerSetupUiState.Blocked(
                message = setupFailureMessage(e.code),
                retryable = e.retryable,
            )
        } catch (e: AuthException) {
            mutable.value =
                TeamOwnerSetupUiState.Blocked(authFailureMessage(e), retryable = e.retryable)
        }
    }

    // Writes the package bytes through the platform file service; a false result is treated as a
    // cancelled export and leaves packageSaved unchanged.
    internal suspend fun savePackage() {
        val current = mutable.value as? TeamOwnerSetupUiState.Recovery ?: return
        val material = prepared ?: return
        // The busy flag blocks a second save while the first is still running.
        if (current.busy) return
        mutable.value = current.copy(busy = true, status = null, error = null)
        val saved = files.saveExportPackage(material.presentation.packageBytes)
        // Goes through updateRecovery so that the result is dropped if the screen left Recovery
        // while the save was running.
        updateRecovery {
            if (saved) {
                it.copy(
                    busy = false,
                    packageSaved = true,
                    status = "Recovery file saved. Now write down the code and keep it " +
                        "somewhere else.",
                )
            } else {
                it.copy(busy = false, error = "Recovery package export was cancelled.")
            }
        }
    }

    // Builds the disclosure acknowledgement from the prepared organization, recovery key id and
    // the current clock, then asks the operations to complete using the team's display name as the
    // workspace name.
    internal suspend fun complete() {
        val ops = operations ?: return
        val current = mutable.value as? TeamOwnerSetupUiState.Recovery ?: return
        val material = prepared ?: return
        if (!current.canComplete) return
        mutable.value = TeamOwnerSetupUiState.Completing(current.team)
        try {
            val acknowledgement = OrgRecoveryDisclosureAcknowledgement(
                organizationId = material.organizationId,
                recoveryKeyId = material.presentation.recoveryKeyId,
                acknowledgedAtMillis = clockMillis(),
            )
            val server = ops.complete(
                acknowledgement,
                workspaceDisplayName = current.team.displayName,
            )
            // Drop the plaintext export bytes once setup has completed.
            material.presentation.packageBytes.fill(0)
            // After the bytes are zeroed, clearing prepared makes any later save or complete
            // return early.
            prepared = null
            mutable.value = TeamOwnerSetupUiState.Ready(
                team = current.team,
                workspaceId = server.workspaceId,
            )
        } catch (e: TeamSetupException) {
            // On failure the earlier Recovery state comes back with prepared still set, so the
            // user can try Complete again without preparing again.
            mutable.value = current.copy(
                busy = false,
                error = setupFailureMessage(e.code),
                status = null,
            )
        } catch (e: AuthException) {
            mutable.value = current.copy(
                busy = false,
                error = authFailureMessage(e),
                status = null,
            )
        }
    }

    // The activating flag guards against double activation; the note is cleared at the start of
    // each attempt.
    internal suspend fun openWorkspace() {
        val ops = operations ?: return
        val current = mutable.value as? TeamOwnerSetupUiState.Ready ?: return
        if (current.activating) return
        mutable.value = current.copy(activating = true, note = null)
        val result = try {
            ops.activate(current.workspaceId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Any non-cancellation exception is reported as a server-authority wait, not as an
            // error, so the user stays on Ready and can try again.
            TeamActivationResult.Waiting(TeamActivationResult.Reason.SERVER_AUTHORITY_UNAVAILABLE)
        }
        when (result) {
            TeamActivationResult.Activated -> {
                mutable.value = current.copy(activating = false)
                // The callback runs only after the state has left activating, and only when the
                // result is Activated.
                onOpenWorkspace(current.workspaceId)
            }
            is TeamActivationResult.Waiting -> mutable.value = current.copy(
                activating = false,
                note = Strings.teamJoinActivationWaiting(result.reason.name),
            )
        }
    }

    // Clears the selection, then either rebuilds the chooser from the cached discovery or runs
    // discovery again.
    internal suspend fun back() {
        val ops = operations ?: return
        val found = discovered
        selected = null
        // Back from a confirmed selection returns to the chooser without forgetting the others.
        if (found != null && found.pending.size + found.failed.size > 1) {
            // Example: one pending and one failed entry give a total of 2, so the chooser comes
            // back; a single entry, or no cached discovery, goes to discover instead.
            mutable.value = TeamOwnerSetupUiState.Choosing(
                pending = found.pending.map { it.toUi() },
                failed = found.failed.map { it.toUi() },
            )
        } else {
            discover(ops)
        }
    }

    // Runs synchronously on the caller's thread and does nothing until operations are resolved.
    private fun openLink(open: (TeamOwnerSetupOperations) -> Unit) {
        val ops = operations ?: return
        try {
            open(ops)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // Only the NothingPending screen shows a browser-failure note; on other screens the
            // failure is only logged.
            logger?.warn("team_owner_setup_browser_failed", "type" to failure::class.simpleName)
            (mutable.value as? TeamOwnerSetupUiState.NothingPending)?.let {
                mutable.value = it.copy(
                    note = "The browser could not be opened.",
                )
            }
        }
    }

    // Applies the change only while the screen is Recovery, so a late toggle or save result is
    // dropped after the flow has moved on.
    private fun updateRecovery(
        transform: (TeamOwnerSetupUiState.Recovery) -> TeamOwnerSetupUiState.Recovery,
    ) {
        val current = mutable.value as? TeamOwnerSetupUiState.Recovery ?: return
        mutable.value = transform(current)
    }
}
