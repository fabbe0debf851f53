package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.ui.components.AppIconButton
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.MoreMenuButton
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSpacing

// Action row beneath an answer: try again, save as document, feedback controls, a copy
// and double-check menu, and a report entry.
@Composable
private fun AskMessageActions(
    message: AskMessageItem,
    feedbackNotes: FeedbackNotesUi,
    tryAgainEnabled: Boolean,
    canSaveDocument: Boolean,
    hasChoices: Boolean,
    clipboard: ClipboardManager,
    answerText: String,
    onAction: (AskAction) -> Unit,
    onReportAnswer: () -> Unit,
) {
    // Saving is offered only when the answer has no rephrasing choices attached.
    val saveDocument = canSaveDocument && !hasChoices

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        if (tryAgainEnabled) {
            AppIconButton(
                icon = DordatroIcon.Sync,
                contentDescription = "Try Again",
                onClick = remember(onAction, message) { { onAction(AskAction.TryAgainClicked(message.turnId)) } },
                interactiveTile = true,
            )
        }
        if (saveDocument) {
            AppIconButton(
                icon = DordatroIcon.Document,
                contentDescription = "Save as Document",
                onClick = remember(onAction, message) { { onAction(AskAction.SaveDocumentClicked(message.id)) } },
                modifier = Modifier.testTag("ask-save-document"),
                interactiveTile = true,
            )
        }
        if (message.checkFailed) {
            LiveText(
                text = "Dordatro couldn't fully check this answer against your sources. Open the sources to confirm.",
                role = TextRole.Caption,
                tone = ContentTone.Warn,
            )
        }
        // Feedback follows the same rule as saving and is hidden while rephrasing choices are
        // attached.
        if (!hasChoices) {
            AnswerFeedbackButtons(
                feedback = message.feedback,
                notes = feedbackNotes,
                onRate = remember(onAction, message) { { rating: AnswerRating -> askMessageRateAnswer(onAction, message, rating) } },
                onReason = remember(onAction, message) { { reason: FeedbackReason -> askMessageChooseReason(onAction, message, reason) } },
                onNote = remember(onAction, message) { { note: String -> askMessageAddNote(onAction, message, note) } },
            )
        }
        // Keyed on answerText so that a changed answer rebuilds the lambda; otherwise Copy would
        // put the earlier text on the clipboard.
        val copyAnswer = remember(clipboard, answerText) { { clipboard.setText(AnnotatedString(answerText)) } }
        // The menu entry tags the save with ExportSource.MENU, while the tile button above leaves
        // that argument at its default, so usage reporting can tell the two entry points apart.
        val saveAnswerDocument = remember(onAction, message) { { onAction(AskAction.SaveDocumentClicked(message.id, UsageEvent.ExportSource.MENU)) } }
        val doubleCheck = remember(onAction, message) { { onAction(AskAction.DoubleCheckClicked(message.turnId)) } }
        val answerMenuItems = buildList {
            // Copy and Report are always added, so the menu is never empty.
            add(MenuItem("Copy", copyAnswer))
            if (saveDocument) add(MenuItem("Save as Document", saveAnswerDocument))
            // Listed only for answers marked notChecked, and passes tryAgainEnabled along with it,
            // so it follows the same gate as the Try Again button.
            if (message.notChecked) add(MenuItem("Double-check This Answer", doubleCheck, tryAgainEnabled))
            add(MenuItem("Report This Answer…", onReportAnswer))
        }
        MoreMenuButton("More actions for this answer", answerMenuItems, interactiveTile = true)
    }
}
