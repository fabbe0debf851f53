package com.dordatro.desktop.features.ask

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.RailFile
import com.dordatro.desktop.ui.components.RailFileState
import com.dordatro.desktop.ui.components.RailStatus
import com.dordatro.desktop.ui.components.RailStep
import com.dordatro.desktop.ui.components.RailStepState
import com.dordatro.desktop.ui.components.RailToken
import com.dordatro.desktop.ui.components.RailTokenState

/**
 * Everything the activity rail draws, derived from the running [RunActivity] plus (once there is
 * one) the answer message.
 */
data class RailView(
    val status: RailStatus,
    val title: String,
    val steps: List<RailStep>,
    /** Which step of how many the pass is at. */
    val stepsDescription: String,
    val files: List<RailFile>,
    val tokens: List<RailToken>,
    /** The line to announce for this state: the live sentence while running, the title otherwise. */
    val announcement: String,
    /** Files touched and read once the run is done, or null when there is nothing to say. */
    val summary: String?,
) {
    companion object {
        /** Key of the single token shown while the run is in progress. */
        private const val LIVE_KEY = "live"

        fun of(activity: RunActivity, message: AskMessageItem?): RailView {
            // This when is exhaustive over ActivityPhase, so a new phase must be mapped here
            // before this compiles.
            val status = when (activity.phase) {
                ActivityPhase.WORKING, ActivityPhase.VERIFYING, ActivityPhase.WRITING -> RailStatus.Running
                ActivityPhase.DONE, ActivityPhase.DONE_UNCHECKED -> RailStatus.Done
                ActivityPhase.STOPPED -> RailStatus.Stopped
                ActivityPhase.FAILED -> RailStatus.Failed
            }
            val order = stepOrder(activity)
            // indexOf gives -1 when the current step is not in the order, such as CHECK without
            // doubleCheck or an unreached step without tools, so it clamps to 0, as does a null
            // step. For example, with order INSPECT, READ, SUMMARISE and step READ, at is 1.
            val at = activity.step?.let { order.indexOf(it).coerceAtLeast(0) } ?: 0

            val steps = order.mapIndexed { index, step ->
                val state = when {
                    // Done wins over the index, so a finished run marks every step Done even when
                    // at points earlier.
                    status == RailStatus.Done -> RailStepState.Done
                    index < at -> RailStepState.Done
                    index > at -> RailStepState.Todo
                    // The step at the index is On while running; Stopped or Failed reach the else
                    // branch and mark it Halt.
                    status == RailStatus.Running -> RailStepState.On
                    else -> RailStepState.Halt // this is where it stopped
                }
                // Results are only attached to steps marked Done.
                RailStep(stepLabel(step), state, result = stepResult(step, activity).takeIf { state == RailStepState.Done })
            }

            // Once the run is done and the answer cites files, the cards come from the answer;
            // while it is being written or checked, no cards are shown; otherwise one card per file.
            val cited = message?.let { citedFiles(it) } ?: 0
            val files = when {
                status == RailStatus.Done && cited > 0 -> message?.let { sourceCards(it) }.orEmpty()
                status != RailStatus.Done && writing(activity) -> emptyList()
                else -> activity.files.map { fileCard(it, status) }
            }

            val title = when (status) {
                RailStatus.Done -> if (cited > 0) Strings.railAnswered(cited) else "Answered, no quotes linked"
                RailStatus.Stopped -> "Stopped"
                RailStatus.Failed -> "Couldn’t finish"
                RailStatus.Running -> phaseTitle(activity.step)
            }

            val live = liveSentence(activity)
            val tokens = tokens(activity, status, live)

            // Done reports the full count. Otherwise the position is at + 1, capped at the size,
            // so at 1 of 3 steps passes (2, 3).
            val stepsDescription = Strings.railStepOf(
                if (status == RailStatus.Done) order.size else (at + 1).coerceAtMost(order.size),
                order.size,
            )

            val announcement = if (status == RailStatus.Running) live else title

            val touchedCount = touched(activity)
            // readCount may be null, so the summary can give the touched count without a read
            // count.
            val summary = if (status == RailStatus.Done && touchedCount > 0) {
                Strings.railSummary(touchedCount, readCount(activity))
            } else {
                null
            }

            return RailView(status, title, steps, stepsDescription, files, tokens, announcement, summary)
        }

        /** Whether the run is writing or checking its answer. */
        private fun writing(activity: RunActivity) =
            activity.step == ProgressStep.SUMMARISE || activity.step == ProgressStep.CHECK

        /** How many files were touched at all, the ones beyond the listed files included; 0 without tools. */
        private fun touched(activity: RunActivity): Int =
            if (activity.usedTools) activity.files.size + activity.moreFiles else 0

        /** Files read closely — null unless it can be said exactly. */
        private fun readCount(activity: RunActivity): Int? {
            // Only listed files can be seen as READ; moreFiles carry no progress.
            val shown = activity.files.count { it.progress == FileProgress.READ }
            // Files beyond the listed ones can't be counted as read, so the number is left out then.
            return if (activity.moreFiles == 0 && shown > 0) shown else null
        }

        /** The result line shown beside a finished step, if any. */
        private fun stepResult(step: ProgressStep, activity: RunActivity): String? = when (step) {
            // touched is 0 without tools, so INSPECT then shows no result.
            ProgressStep.INSPECT -> touched(activity).takeIf { it > 0 }?.let(Strings::railStepFiles)
            ProgressStep.READ -> readCount(activity)
                // Only reported when tools were used.
                ?.takeIf { activity.usedTools }
                ?.let(Strings::railStepRead)
            ProgressStep.SUMMARISE, ProgressStep.CHECK -> null
        }

        private fun stepOrder(activity: RunActivity): List<ProgressStep> {
            val base = listOf(ProgressStep.INSPECT, ProgressStep.READ, ProgressStep.SUMMARISE)
            // The order is fixed: INSPECT, READ, SUMMARISE, then CHECK only when doubleCheck is
            // set.
            val all = base + listOfNotNull(ProgressStep.CHECK.takeIf { activity.doubleCheck })
            // Without tools, only reached steps appear, and at least INSPECT.
            return if (activity.usedTools) all else all.filter { it in activity.reached }.ifEmpty { listOf(ProgressStep.INSPECT) }
        }

        /**
         * What is running now, or, once stopped or failed, the calls that never finished.
         */
        private fun tokens(activity: RunActivity, status: RailStatus, live: String): List<RailToken> {
            if (status == RailStatus.Running) {
                // Only the last call is considered, finished or not, and only when tools were
                // used.
                val current = activity.calls.lastOrNull()?.takeIf { activity.usedTools }
                // A finished call while writing no longer describes what is happening.
                val actual = current?.takeIf { !(it.done && writing(activity)) }
                // With no usable call, this shows the same text as the announcement.
                val text = actual?.let { sentence(it, activity) } ?: live
                return listOf(RailToken(LIVE_KEY, text, RailTokenState.Live))
            }
            // Only Stopped and Failed list halted calls, and only with tools. Done falls through
            // to an empty list.
            if (activity.usedTools && status != RailStatus.Done) {
                return activity.calls.mapIndexedNotNull { index, call ->
                    if (call.done) {
                        null
                    } else {
                        // The index keeps the id unique when two calls share an ordinal and kind.
                        RailToken(
                            id = "${call.ordinal}-${call.kind}-$index",
                            text = Strings.railTokenStopped(toolName(call), call.file),
                            state = RailTokenState.Halted,
                        )
                    }
                }
            }
            return emptyList()
        }

        /**
         * What is happening right now: the last unfinished call, or else a sentence for the current step.
         */
        private fun liveSentence(activity: RunActivity): String {
            // An unfinished call wins over the step, so the latest call still running gives the
            // sentence.
            activity.calls.lastOrNull { !it.done }?.let { return sentence(it, activity) }
            return when (activity.step) {
                null, ProgressStep.READ -> "Getting ready"
                ProgressStep.INSPECT ->
                    if (activity.usedTools) "Planning what to read next" else "Searching your files"
                ProgressStep.SUMMARISE -> Strings.railActWriting(sourcesFor(activity))
                ProgressStep.CHECK -> "Checking the answer against its sources"
            }
        }

        private fun sentence(call: CallToken, activity: RunActivity): String = when (call.kind) {
            TokenKind.READ -> call.file?.let(Strings::railActReading) ?: "Reading a passage more closely"
            TokenKind.INSPECT -> call.file?.let(Strings::railActInspecting) ?: "Searching your files"
            TokenKind.SEARCH -> call.file?.let(Strings::railActSearchingIn) ?: "Searching your files"
            TokenKind.PLAN -> "Planning what to read next"
            TokenKind.SUMMARISE -> Strings.railActWriting(sourcesFor(activity))
            TokenKind.CHECK -> "Checking the answer against its sources"
            TokenKind.OTHER -> call.displayName
        }

        /**
         * sourceCount is preferred when set; otherwise READ files are counted, which may be 0.
         */
        private fun sourcesFor(activity: RunActivity): Int =
            activity.sourceCount ?: activity.files.count { it.progress == FileProgress.READ }

        /**
         * The name used when a tool that never ran is mentioned; summarise and check get friendly names.
         */
        private fun toolName(call: CallToken): String = when (call.kind) {
            TokenKind.SUMMARISE -> "Summarise"
            TokenKind.CHECK -> "Double-check"
            else -> call.displayName
        }

        private fun phaseTitle(step: ProgressStep?): String = when (step) {
            null, ProgressStep.INSPECT -> "Looking through your files"
            ProgressStep.READ -> "Reading closely"
            ProgressStep.SUMMARISE -> "Writing your answer"
            ProgressStep.CHECK -> "Double-checking your answer"
        }

        private fun fileCard(file: FileActivity, status: RailStatus): RailFile {
            // Once the run is no longer running, a file still being inspected or read is shown as
            // stopped where it was.
            val intoReading = file.progress == FileProgress.INSPECTING || file.progress == FileProgress.READING
            // The first branch must stay first: after the run, Inspecting or Reading collapses to
            // Stopped. Any progress not named below falls to Read.
            val state = when {
                status != RailStatus.Running && intoReading -> RailFileState.Stopped
                file.progress == FileProgress.INSPECTING -> RailFileState.Inspecting
                file.progress == FileProgress.MAPPED -> RailFileState.Mapped
                file.progress == FileProgress.READING -> RailFileState.Reading
                else -> RailFileState.Read
            }
            val label = when (state) {
                RailFileState.Inspecting -> "Inspecting"
                RailFileState.Mapped -> "Mapped"
                RailFileState.Reading -> "Reading"
                RailFileState.Read -> "Read"
                // fileCard never yields Cited; the branch keeps the when exhaustive over
                // RailFileState.
                RailFileState.Cited -> "Cited"
                RailFileState.Stopped -> "Stopped here"
            }
            return RailFile(file.documentId.value, file.name, typeLabel(file.name), state, label)
        }
    }
}
