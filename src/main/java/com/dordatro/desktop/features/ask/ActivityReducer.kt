/*
 * Folds chat execution events into an immutable RunActivity snapshot, one event per reduce call,
 * so callers must feed events in arrival order and keep each returned copy. Capability events add
 * call tokens and register the files they target, and completion events settle those files.
 * Generation and verification each add at most one summarise or check token and close everything
 * still open. The step only moves forward, terminal events pass a phase and the current time to
 * ended, and tokens are capped at the newest 40.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.chat.CapabilityKind
import com.dordatro.desktop.core.chat.ChatExecutionEvent
import com.dordatro.desktop.core.chat.ProgressTarget
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import java.time.Duration
import java.time.Instant

/**
 * Reduces a [ChatExecutionEvent] stream into a [RunActivity] snapshot.
 *
 * Files are tracked by document id, at most 12 of them; any further file only raises the
 * overflow count.
 */
object ActivityReducer {
    /**
     * Events with no case of their own, such as PlanUpdated, CapabilityProgress,
     * RetrievalCompleted and PromptRequested, return the snapshot unchanged; now is used only to
     * time new tokens and for ended.
     */
    fun reduce(activity: RunActivity, event: ChatExecutionEvent, now: Instant): RunActivity = when (event) {
        is ChatExecutionEvent.RunStarted ->
            activity.copy(profile = event.profile, phase = ActivityPhase.WORKING)

        is ChatExecutionEvent.PlanUpdated -> activity

        is ChatExecutionEvent.CapabilityStarted -> started(activity, event, now)
        is ChatExecutionEvent.CapabilityProgress -> activity
        is ChatExecutionEvent.CapabilityCompleted -> completed(activity, event)

        // Steps advance with retrieval (monotonically) but nothing here changes the verb.
        ChatExecutionEvent.RetrievalStarted -> activity.reach(ProgressStep.INSPECT)
        is ChatExecutionEvent.RetrievalCompleted -> activity

        // withToken adds the summarise token only if none exists yet, so drafting followed by
        // generation shares one token, while the step is still advanced each time.
        ChatExecutionEvent.GenerationStarted, ChatExecutionEvent.DraftingStarted ->
            withToken(activity.reach(ProgressStep.SUMMARISE), TokenKind.SUMMARISE, now)

        // Open tokens and in-flight files are closed first, so verification starts with no running
        // calls; the check token depends on doubleCheck, but the phase becomes VERIFYING either
        // way.
        ChatExecutionEvent.VerificationStarted -> {
            val finished = finishTokens(activity)
            val withCheck = if (activity.doubleCheck) withToken(finished.reach(ProgressStep.CHECK), TokenKind.CHECK, now) else finished
            withCheck.copy(phase = ActivityPhase.VERIFYING)
        }

        is ChatExecutionEvent.EvidenceUpdated ->
            activity.copy(sourceCount = event.sourceCount, coveragePercent = event.coveragePercent)

        is ChatExecutionEvent.TextDelta -> activity.copy(phase = ActivityPhase.WRITING)
        is ChatExecutionEvent.SourcesChanged -> activity.copy(sourceCount = event.count)

        is ChatExecutionEvent.Completed -> activity.ended(
            if (event.check == AnswerCheck.NOT_CHECKED) ActivityPhase.DONE_UNCHECKED else ActivityPhase.DONE,
            now
        )
        is ChatExecutionEvent.CompletedWithoutSources,
        is ChatExecutionEvent.NeedsInput -> activity.ended(ActivityPhase.DONE, now)
        is ChatExecutionEvent.LimitReached,
        is ChatExecutionEvent.Failed -> activity.ended(ActivityPhase.FAILED, now)
        is ChatExecutionEvent.PromptRequested -> activity
    }

    /**
     * Token kind and step are mapped separately: HELP yields a search token but advances no step,
     * and OTHER advances none.
     */
    private fun started(activity: RunActivity, event: ChatExecutionEvent.CapabilityStarted, now: Instant): RunActivity {
        val kind = tokenKind(event.kind)
        val step = when (event.kind) {
            CapabilityKind.READ, CapabilityKind.EXPAND -> ProgressStep.READ
            CapabilityKind.LIST, CapabilityKind.SEARCH, CapabilityKind.INSPECT, CapabilityKind.PLAN -> ProgressStep.INSPECT
            CapabilityKind.HELP, CapabilityKind.OTHER -> null
        }
        // Every kind that does not map to the READ step, including HELP and OTHER, marks its
        // targets as inspecting.
        val fileProgress = if (step == ProgressStep.READ) FileProgress.READING else FileProgress.INSPECTING
        val token = CallToken(
            ordinal = event.ordinal,
            kind = kind,
            displayName = event.displayName,
            file = event.targets.firstOrNull()?.displayName,
            atMillis = activity.millisSinceStart(now),
            done = false,
            targets = event.targets.map { it.documentId }
        )
        // With allowUpgrade, an already tracked file takes the new progress unless it is already
        // READ.
        val touched = event.targets.fold(activity) { current, target -> current.touch(target, fileProgress, allowUpgrade = true) }
        val staged = if (step != null) touched.reach(step) else touched
        // Once a 41st token is appended, takeLast drops the oldest one.
        return staged.copy(calls = (staged.calls + token).takeLast(40))
    }

    private fun completed(activity: RunActivity, event: ChatExecutionEvent.CapabilityCompleted): RunActivity {
        // If no open token has this ordinal, because it is already done or was trimmed out of the
        // 40, the calls and existing files stay as they are.
        val finishedCall = activity.calls.firstOrNull { it.ordinal == event.ordinal && !it.done }
        // Identity comparison marks only that one token, even if an equal copy sits elsewhere in
        // the list.
        val calls = activity.calls.map { if (it === finishedCall) it.copy(done = true) else it }
        // Files targeted by the finished call settle: reading becomes read, inspecting becomes mapped.
        val settled = activity.copy(calls = calls).copy(files = activity.files.map { file ->
            if (finishedCall?.targets?.contains(file.documentId) == true) {
                when (file.progress) {
                    FileProgress.READING -> file.copy(progress = FileProgress.READ)
                    FileProgress.INSPECTING -> file.copy(progress = FileProgress.MAPPED)
                    else -> file
                }
            } else file
        })
        // Targets seen for the first time on completion are added as MAPPED, and tracked files
        // keep their progress because upgrades are off.
        return event.targets.fold(settled) { current, target ->
            current.touch(target, FileProgress.MAPPED, allowUpgrade = false)
        }
    }

    /**
     * The checks run in order: with 12 files tracked, a 13th document id only raises moreFiles by
     * one, and a file that is already READ is never changed.
     */
    private fun RunActivity.touch(target: ProgressTarget, progress: FileProgress, allowUpgrade: Boolean): RunActivity {
        val existing = files.firstOrNull { it.documentId == target.documentId }
        return when {
            existing == null && files.size >= 12 -> copy(moreFiles = moreFiles + 1)
            existing == null -> copy(files = files + FileActivity(target.documentId, target.displayName, progress))
            !allowUpgrade -> this
            existing.progress == FileProgress.READ -> this
            else -> copy(files = files.map {
                if (it === existing) it.copy(progress = progress) else it
            })
        }
    }

    private fun RunActivity.reach(step: ProgressStep): RunActivity {
        // Monotonic: the furthest step reached so far is kept.
        val furthest = this.step?.takeIf { it.ordinal >= step.ordinal } ?: step
        // An earlier step never replaces a later current step, yet reached records every step
        // requested, including those behind the current one.
        return copy(step = furthest, reached = reached + step)
    }

    private fun withToken(activity: RunActivity, kind: TokenKind, now: Instant): RunActivity {
        if (activity.calls.any { it.kind == kind }) return activity
        // Ordinal 0 and an empty display name mark a token that no capability call produced.
        val token = CallToken(ordinal = 0, kind = kind, displayName = "", file = null, atMillis = activity.millisSinceStart(now), done = false)
        // All earlier tokens are closed before the new one is appended.
        val closed = finishTokens(activity).copy(calls = activity.calls.map { it.copy(done = true) })
        return closed.copy(calls = (closed.calls + token).takeLast(40))
    }

    private fun finishTokens(activity: RunActivity): RunActivity = activity.copy(
        calls = activity.calls.map { if (it.done) it else it.copy(done = true) },
        files = activity.files.map { file ->
            when (file.progress) {
                FileProgress.READING -> file.copy(progress = FileProgress.READ)
                FileProgress.INSPECTING -> file.copy(progress = FileProgress.MAPPED)
                else -> file
            }
        }
    )

    /**
     * A missing start time gives 0, and a clock behind startedAt is clamped to 0; for example, a
     * start at 10:00:00.000 and now at 10:00:01.250 give 1250.
     */
    private fun RunActivity.millisSinceStart(now: Instant): Long =
        startedAt?.let { Duration.between(it, now).toMillis().coerceAtLeast(0) } ?: 0

    private fun tokenKind(kind: CapabilityKind): TokenKind = when (kind) {
        CapabilityKind.READ, CapabilityKind.EXPAND -> TokenKind.READ
        // HELP shares the search token kind with LIST and SEARCH.
        CapabilityKind.LIST, CapabilityKind.SEARCH, CapabilityKind.HELP -> TokenKind.SEARCH
        CapabilityKind.INSPECT -> TokenKind.INSPECT
        CapabilityKind.PLAN -> TokenKind.PLAN
        CapabilityKind.OTHER -> TokenKind.OTHER
    }
}
