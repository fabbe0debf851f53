package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.onboarding.TrialStart
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.settings.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AskViewModel(
    private val settingsStore: SettingsStore,
    private val logger: Logger,
    /**
     * Starts a trial and reports how it went. Optional; when absent
     * [startTrialAndSend] does nothing.
     */
    private val startTrial: (suspend () -> TrialStart)? = null,
    /**
     * Runs the sign-in and returns whether it completed. Optional; when absent
     * [signInAndContinue] does nothing.
     */
    private val signIn: (suspend () -> Boolean)? = null,
    /** Receives the usage events tracked here. */
    internal val journey: UsageReporter,
) {
    // Counts trial and sign-in starts; a run that resumes after a newer one
    // started stops there.
    private var signInAttempt = 0

    private val providerState: MutableStateFlow<AskProviderState>

    val uiState: StateFlow<AskUiState>

    /**
     * Offers to grow the single selected brain. It shows only in the personal
     * workspace without a first-run coach, when the scope holds one to five
     * documents, and only when the offer is newly recorded for that brain in
     * settings. A failed settings write skips the offer.
     */
    private suspend fun offerGrowPrompt(
        workspaceId: WorkspaceId,
        turnId: String,
    ) {
        val local = localFor(workspaceId)
        // Zero or several selected brains give null, which skips the offer.
        val brainId = local.selectedBrainIds.singleOrNull() ?: return
        val state = uiState.value
        if (!state.personalWorkspace || local.coach != null) return
        val documentCount = state.scopeDocumentCount ?: return
        // The range is inclusive: 0 or 6 documents skip the offer, while 1 and 5 show it.
        if (documentCount !in 1..5) return

        var first = false
        runCatching {
            settingsStore.update {
                val prior = it.brainGrowPromptDismissedFor.orEmpty()
                if (brainId.value in prior) {
                    it
                } else {
                    // The flag is set inside the update block, and only when the brain was not yet
                    // recorded, so a repeat offer for the same brain stays hidden.
                    first = true
                    it.copy(
                        brainGrowPromptDismissedFor = prior + brainId.value,
                        brainGrowPromptDismissed = true,
                    )
                }
            }
        }.onFailure { return }
        if (!first) return

        updateLocal(workspaceId) {
            // The entry id joins brain and turn, so offers from different turns get distinct ids.
            it.copy(
                transcriptEntries = it.transcriptEntries + TranscriptEntryUi.GrowPromptEntry(
                    id = "grow:${brainId.value}:$turnId",
                    brainId = brainId,
                ),
            )
        }
        journey.track(UsageEvent.BrainGrowPromptShown)
    }

    /**
     * Starts the first-run coach in the active workspace, preselecting the
     * action's brain when it names one, then refreshes the provider state.
     */
    private fun startFirstRun(action: AskAction.FirstRunStarted) {
        action.brainId?.let { preselectBrain(it) }
        updateLocal(activeWorkspaceId) { it.copy(coach = FirstRunCoach.from(action)) }
        refreshProviderState()
    }

    /**
     * Starts a trial, then sends the pending question. An outcome other than
     * ready is shown as a trial gate; a device without a place also re-reads
     * the device standing. When the provider is still not configured after
     * the start, nothing is sent. A start already running, or a sign-in in
     * progress unless [reopen] is set, is left alone.
     */
    private suspend fun startTrialAndSend(reopen: Boolean = false) {
        val start = startTrial ?: return
        val workspaceId = activeWorkspaceId
        val current = localFor(workspaceId)
        if (
            current.trialGate is TrialGateUi.Starting ||
            current.trialGate == TrialGateUi.SigningIn && !reopen
        ) {
            return
        }
        // The counter is bumped before any suspension, so every run already in flight sees a
        // mismatch when it resumes.
        signInAttempt += 1
        val attempt = signInAttempt
        // Starting is set before suspending, so a second call made meanwhile returns at the gate
        // check above.
        updateLocal(workspaceId) { it.copy(trialGate = TrialGateUi.Starting()) }
        val outcome = start()
        // A newer trial or sign-in start bumped the counter while start() was suspended, so this
        // stale outcome is dropped rather than overwriting that run's gate.
        if (attempt != signInAttempt) return
        if (outcome == TrialStart.Ready) {
            journey.track(UsageEvent.TrialStarted)
        }
        val gate = trialGateFor(outcome)
        if (gate != null) {
            updateLocal(workspaceId) { it.copy(trialGate = gate) }
            // Only the no-place outcome triggers a re-read of the device standing.
            if (gate == TrialGateUi.DeviceHasNoPlace) readDeviceStanding()
            return
        }
        updateLocal(workspaceId) { it.copy(trialGate = null) }
        providerState.value = resolveProviderState()
        // The question is read only after the provider state resolved.
        val question = localFor(workspaceId).pendingQuestion
        // The pending question is cleared even when the provider turns out not configured, so it
        // is not sent later.
        updateLocal(workspaceId) { it.copy(pendingQuestion = null) }
        if (providerState.value is AskProviderState.NotConfigured) {
            updateLocal(workspaceId) { it.copy(trialGate = TrialGateUi.NeedsPlan) }
            return
        }
        question?.let { sendQuestion(it, interactive = true) }
    }

    /**
     * Runs the sign-in, then re-reads the provider state. A failed sign-in is
     * logged and counts as not signed in. While still signed out, a kept
     * question marks the sign-in gate; once signed in, the kept question is
     * continued, or the last question is retried when none was kept. A
     * sign-in in progress is left alone unless [reopen] is set.
     */
    private suspend fun signInAndContinue(reopen: Boolean = false) {
        val signInFlow = signIn ?: return
        val workspaceId = activeWorkspaceId
        val local = localFor(workspaceId)
        if (local.signInGate == SignInGateUi.SigningIn && !reopen) return
        // A question counts as kept only while a sign-in gate is showing; otherwise success falls
        // through to retry().
        val kept = if (local.signInGate != null) local.pendingQuestion else null
        signInAttempt += 1
        val attempt = signInAttempt
        if (kept != null) {
            updateLocal(workspaceId) { it.copy(signInGate = SignInGateUi.SigningIn) }
        }
        val signed = try {
            signInFlow()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being logged and
            // treated as a failed sign-in.
            throw e
        } catch (e: Exception) {
            logger.warn("ask_sign_in_failed", "cause" to e::class.simpleName)
            false
        }
        // A trial or sign-in started during the suspension owns the state now; this late result is
        // discarded.
        if (attempt != signInAttempt) return
        providerState.value = resolveProviderState()
        val stillSignedOut = !signed ||
            providerState.value is AskProviderState.SignInRequired
        if (stillSignedOut && kept != null) {
            updateLocal(workspaceId) { it.copy(signInGate = SignInGateUi.Failed) }
            return
        }
        if (stillSignedOut) return
        if (kept == null) {
            retry()
            return
        }
        continueAfterSignIn(workspaceId, kept)
    }

    /** Maps a trial start outcome to the gate to show, or null when the trial is ready. */
    private fun trialGateFor(outcome: TrialStart): TrialGateUi? = when (outcome) {
        // No else branch, so when TrialStart gains a value this mapping has to be extended.
        TrialStart.Ready -> null
        TrialStart.SignInFailed -> TrialGateUi.SignInFailed
        TrialStart.Offline -> TrialGateUi.Offline
        TrialStart.NeedsPlan -> TrialGateUi.NeedsPlan
        TrialStart.DeviceHasNoPlace -> TrialGateUi.DeviceHasNoPlace
    }
}
