package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.agent.prompt.RunPromptChoice
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatMessageId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.ChatTurnId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.reporting.UsageEvent

/** User input the Ask feature can handle. */
sealed interface AskAction {
    /** Pin or unpin a chat thread. */
    data class ChatPinToggled(
        val brainId: BrainId,
        val threadId: ChatThreadId,
        val pinned: Boolean,
    ) : AskAction

    data object PinNoticeDismissed : AskAction

    /**
     * brainId is nullable, so handlers must accept a first run with no brain given.
     */
    data class FirstRunStarted(val brainId: BrainId?, val sample: Boolean) : AskAction

    data object StartTrialClicked : AskAction

    data object TrialGateDismissed : AskAction

    data object SignInClicked : AskAction

    data object LimitUpgradeClicked : AskAction

    data object SignInGateDismissed : AskAction

    /** Answer an agent prompt. */
    data class RunPromptAnswered(
        val promptId: String,
        val choice: RunPromptChoice,
    ) : AskAction

    data object ReopenSignIn : AskAction

    data object CancelSignIn : AskAction

    data object CoachDismissed : AskAction

    data object GrowPromptAddFolder : AskAction

    data object GrowPromptDismissed : AskAction

    data class ComposerChanged(val text: String) : AskAction
    data object SendClicked : AskAction

    /** Stop the generation that is currently running. */
    data object StopClicked : AskAction

    /**
     * Unlike TryAgainClicked, this carries no turn id, so it cannot name the turn to retry.
     */
    data object RetryClicked : AskAction

    /** Retry the assistant answer attached to the selected turn. */
    data class TryAgainClicked(val turnId: ChatTurnId) : AskAction

    data class DoubleCheckClicked(val turnId: ChatTurnId) : AskAction

    data object NewChatClicked : AskAction
    data class ThreadSelected(val id: ChatThreadId) : AskAction
    data class BrainToggled(val id: BrainId) : AskAction

    /** Toggle one document. */
    data class DocumentToggled(val id: DocumentId) : AskAction

    data object DocumentSelectionCleared : AskAction

    /** Begin renaming a chat thread. */
    data class RenameThreadClicked(val id: ChatThreadId) : AskAction

    /** Save a user-approved visible chat-thread title. */
    data class RenameThreadConfirmed(
        val id: ChatThreadId,
        val title: String,
    ) : AskAction

    /** Ask before deleting a visible chat transcript. */
    data class DeleteThreadClicked(val id: ChatThreadId) : AskAction
    /**
     * This is the second step of a delete, after DeleteThreadClicked has asked. It names the
     * thread again instead of relying on the earlier click.
     */
    data class DeleteThreadConfirmed(val id: ChatThreadId) : AskAction
    /**
     * The ordinal and occurrence together pick one citation when the same ordinal appears more
     * than once in a message. Callers that omit occurrence get the first one.
     */
    data class CitationClicked(
        val messageId: ChatMessageId,
        val ordinal: Int,
        /** Zero-based position among same-ordinal citations. */
        val occurrence: Int = 0,
    ) : AskAction

    /** Reveal one cited document. */
    data class RevealDocumentClicked(
        val messageId: ChatMessageId,
        val ordinal: Int,
    ) : AskAction

    /** Open the answer's cited-sources panel. */
    data class SourcesOpened(val messageId: ChatMessageId) : AskAction
    /**
     * Unlike SourcesOpened, this takes no message id, so closing is not tied to one answer.
     */
    data object SourcesClosed : AskAction
    data object DialogDismissed : AskAction
    data class HiddenDetailsClicked(val turnId: ChatTurnId) : AskAction
    data object ErrorDismissed : AskAction

    /** Choose a numbered clarification option. */
    data class ChoiceSelected(
        val turnId: ChatTurnId,
        val index: Int,
    ) : AskAction

    data object ProviderStateRefreshRequested : AskAction

    /** Hide the usage notice. */
    data object UsageBannerDismissed : AskAction

    /**
     * Rating, reason and note actions are each keyed by message id, so feedback always applies to
     * one answer.
     */
    data class AnswerRated(
        val messageId: ChatMessageId,
        val rating: AnswerRating,
    ) : AskAction

    data class AnswerFeedbackReasonPicked(
        val messageId: ChatMessageId,
        val reason: FeedbackReason,
    ) : AskAction

    data class AnswerFeedbackNoteSent(
        val messageId: ChatMessageId,
        val text: String,
    ) : AskAction

    /** Open the save-as-document panel for one answer. */
    data class SaveDocumentClicked(
        val messageId: ChatMessageId,
        /** Where the opener came from. */
        val from: UsageEvent.ExportSource = UsageEvent.ExportSource.CONTROL,
    ) : AskAction

    data class SaveDocumentTitleChanged(val title: String) : AskAction

    data class SaveDocumentSourcesToggled(val include: Boolean) : AskAction

    /** Save the answer as a document. */
    data object SaveDocumentConfirmed : AskAction

    /** Open the saved document. */
    data object SavedDocumentOpenClicked : AskAction

    /** Reveal the saved document in the file manager. */
    data object SavedDocumentRevealClicked : AskAction

    data class JobPromptClicked(
        val job: UsageEvent.Job,
        val from: UsageEvent.JobSource,
    ) : AskAction

    data class HomeQuestionEntered(val text: String) : AskAction
    data object QuestionComing : AskAction
}
