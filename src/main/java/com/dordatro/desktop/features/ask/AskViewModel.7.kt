package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.data.chat.ChatRepository
import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.reporting.NoteDelivery
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.core.reporting.UserNote
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * UI and journey logic for the Ask tab.
 */
class AskViewModel(private val scope: CoroutineScope,
                   private val chatRepository: ChatRepository,
                   private val logger: Logger,
                   private val journey: UsageReporter,
) {

    private val _uiState = MutableStateFlow(AskUiState())

    val uiState: StateFlow<AskUiState> = _uiState

    /** Degraded-start marker per turn, reported along with answer feedback. */
    private var degradedByTurn: Map<ChatTurnId, String> = emptyMap()

    /**
     * Stores the person's rating of an answer, then reports it as a usage event
     * together with how long the turn took and whether its answer was checked.
     * When a note is given, only its length and delivery are logged.
     */
    private suspend fun saveFeedback(answer: AskMessageItem,
                                     rating: AnswerRating,
                                     reason: FeedbackReason?,
                                     note: String?,
                                     delivery: NoteDelivery = NoteDelivery.UNAVAILABLE) {
        // When saving fails, only the error code is logged and no usage event is tracked; a null
        // result from setFeedback also stops here.
        val feedback = try {
            chatRepository.setFeedback(answer.id, rating, reason)
        } catch (e: ChatException) {
            logger.warn("ask_feedback_not_saved", "code" to e.error.code)
            null
        } ?: return

        // A turn that cannot be read only leaves the timing and check fields empty.
        val turn = runCatching { chatRepository.getTurn(answer.turnId) }.getOrNull()
        // A turn created at 10:00:00 and completed at 10:00:42 gives 42; an unfinished turn gives
        // null.
        val seconds = turn?.completedAt?.let { Duration.between(turn.createdAt, it).seconds }

        // Rating and reason are mapped by enum name, so each domain value needs a UsageEvent
        // constant of the same name or valueOf throws IllegalArgumentException.
        journey.track(
            UsageEvent.AnswerFeedback(
                feedback.feedbackId,
                UsageEvent.Rating.valueOf(feedback.rating.name),
                feedback.reason?.let { UsageEvent.Reason.valueOf(it.name) },
                seconds?.let { UsageEvent.SecondsBucket.of(it) },
                turn?.answerCheck?.let { it == AnswerCheck.CHECKED },
                degradedByTurn[answer.turnId],
                note,
            ),
        )
        // The note text itself is never logged.
        if (note != null) {
            logger.info(
                "ask_feedback_note_accepted",
                "characters" to UserNote.length(note),
                "delivered" to (delivery == NoteDelivery.SENDS),
            )
        }
    }

    /**
     * Sends the question of the given turn again.
     */
    private fun tryAgain(turnId: ChatTurnId, doubleCheck: Boolean? = null) {
        // Nothing is sent when the turn has no user message in the current state.
        val question = questionOf(turnId) ?: return
        sendQuestion(question, false, doubleCheck)
    }

    /** The content of the last user message of the given turn, if any. */
    private fun questionOf(turnId: ChatTurnId?): String? =
        uiState.value.messages.lastOrNull { it.turnId == turnId && it.role == ChatRole.USER }?.content

    /**
     * Changes the reason of a disliked answer; nothing is saved when the reason
     * is unchanged.
     */
    private fun pickFeedbackReason(messageId: String, reason: FeedbackReason) {
        val answer = ratedAnswer(messageId) ?: return
        val rating = answer.feedback ?: return
        // Only dislikes carry a reason; picking the current reason again saves nothing.
        if (rating.rating == AnswerRating.DOWN && rating.reason != reason) {
            scope.launch {
                saveFeedback(answer, AnswerRating.DOWN, reason, null)
            }
        }
    }

    /**
     * Attaches a note to a disliked answer, if notes are accepted and some are
     * left for today.
     */
    private fun sendFeedbackNote(messageId: String, text: String) {
        val answer = ratedAnswer(messageId) ?: return
        val rating = answer.feedback ?: return
        val notes = journey.notes
        // Read once so the check and the reported delivery use the same value.
        val delivery = notes.delivery.value
        // A note needs a disliked answer, a delivery that takes notes and at least one note left
        // today.
        if (rating.rating != AnswerRating.DOWN || !delivery.takesNotes || notes.leftToday.value <= 0) return
        // A null result from UserNote.of drops the note without saving anything.
        val sanitized = UserNote.of(text) ?: return
        scope.launch {
            // The existing reason is passed so that adding a note keeps it.
            saveFeedback(answer, AnswerRating.DOWN, rating.reason, note = sanitized,
                delivery = delivery)
        }
    }

}
