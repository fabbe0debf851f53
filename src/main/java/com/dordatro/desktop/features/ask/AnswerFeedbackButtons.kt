package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.dordatro.desktop.core.domain.chat.AnswerFeedback
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.reporting.NoteDelivery
import com.dordatro.desktop.core.reporting.UserNote
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppIconButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.Popover
import com.dordatro.desktop.ui.components.RadioRow
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

import kotlinx.coroutines.delay

/** Character count from which the counter is shown. */
private const val COUNTER_FROM = 400

/** How long the confirmation stays on screen before the panel closes. */
private const val THANKS_MILLIS = 1_500L

/**
 * "Good answer" / "Bad answer" under an answer. "Bad answer" opens a popover
 * with [FeedbackPanel] to explain further.
 *
 * The popover is opened and closed locally; a close through the popover or
 * the panel hands focus back to the thumbs-down button.
 */
@Composable
fun AnswerFeedbackButtons(
    feedback: AnswerFeedback?,
    notes: FeedbackNotesUi,
    onRate: (AnswerRating) -> Unit,
    onReason: (FeedbackReason) -> Unit,
    onSendNote: (String) -> Unit,
) {
    // Open state is local; the caller only learns of ratings, reasons and notes.
    var open by remember { mutableStateOf(false) }
    // Bumped on every close below, so the effect returns focus to the
    // thumbs-down button.
    var closeSerial by remember { mutableStateOf(0) }
    val downFocus = remember { FocusRequester() }

    // Several paths can try to close the popover; only a close that finds it
    // open counts.
    fun hideFeedback() {
        // Without this check, a second close path would bump the serial again and move focus a
        // second time.
        if (open) {
            open = false
            closeSerial++
        }
    }

    LaunchedEffect(closeSerial) {
        // requestFocus throws when the requester is not attached to a node, so a failed request is
        // swallowed instead of crashing. The serial starts at 0, so first composition moves no
        // focus.
        if (closeSerial > 0) runCatching { downFocus.requestFocus() }
    }

    AppIconButton(
        icon = DordatroIcon.ThumbUp,
        contentDescription = "Good answer",
        selected = feedback?.rating == AnswerRating.UP,
        onClick = {
            open = false
            onRate(AnswerRating.UP)
        },
    )
    // The popover is anchored to the thumbs-down button.
    Box(contentAlignment = Alignment.TopStart) {
        AppIconButton(
            icon = DordatroIcon.ThumbUp,
            contentDescription = "Bad answer",
            modifier = Modifier.focusRequester(downFocus),
            selected = feedback?.rating == AnswerRating.DOWN,
            flipped = true,
            onClick = {
                onRate(AnswerRating.DOWN)
                open = true
            },
        )
        // Closing removes the panel from composition, so an unsent note and the confirmation state
        // are lost; reopening starts with an empty field.
        if (open) {
            Popover(
                onDismiss = ::hideFeedback,
                modifier = Modifier.width(DordatroSizes.inspectorMax),
                underAnchor = true,
            ) {
                FeedbackPanel(
                    reason = feedback?.reason,
                    notes = notes,
                    onReason = onReason,
                    onSendNote = onSendNote,
                    onDone = ::hideFeedback,
                )
            }
        }
    }
}

/**
 * "What went wrong?" with the list of reasons, plus an optional note.
 *
 * The note field appears only when the note delivery takes notes. When
 * delivery is off, a line says how to turn notes on.
 */
@Composable
private fun FeedbackPanel(
    reason: FeedbackReason?,
    notes: FeedbackNotesUi,
    onReason: (FeedbackReason) -> Unit,
    onSendNote: (String) -> Unit,
    onDone: () -> Unit,
) {
    // When notes cannot be delivered, no note field is offered.
    val canReport = notes.delivery.takesNotes

    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        AppText(
            text = "What went wrong?",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
        // One row per FeedbackReason entry, in declaration order.
        FeedbackReason.entries.forEach { option ->
            RadioRow(
                label = reasonLabel(option),
                selected = reason == option,
                onSelect = {
                    onReason(option)
                    // Nothing to type, so there is nothing left to do here.
                    if (!canReport) onDone()
                },
            )
        }
        // A delivery mode that takes no notes and is not OFF shows neither the field nor the
        // settings hint.
        if (canReport) {
            NoteField(notes = notes, onSendNote = onSendNote, onDone = onDone)
        } else if (notes.delivery == NoteDelivery.OFF) {
            // Say how a note could be sent.
            AppText(
                text = "To send a note, turn on \"Send anonymous usage and error reports\" in Settings \u203a Privacy.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
    }
}

/**
 * The optional note: a text field, the standing caveat, Send and Done, and a
 * counter once the note gets long.
 */
@Composable
private fun NoteField(
    notes: FeedbackNotesUi,
    onSendNote: (String) -> Unit,
    onDone: () -> Unit,
) {
    // With local-only delivery the note goes nowhere, and the copy says so.
    val testBuild = notes.delivery == NoteDelivery.LOCAL_ONLY
    var note by remember { mutableStateOf("") }
    var thanks by remember { mutableStateOf(false) }

    // After sending, the confirmation shows for a moment, then the panel
    // closes itself.
    if (thanks) {
        // Keyed on Unit, so the timer starts once per confirmation. If Done closes the panel
        // first, this leaves composition and the timer is cancelled before it calls onDone.
        LaunchedEffect(Unit) {
            delay(THANKS_MILLIS)
            onDone()
        }
        LiveText(
            text =
                if (testBuild) {
                    "Test build: note accepted. Nothing was sent."
                } else {
                    "Thanks. Your note is on its way."
                },
            tone = ContentTone.Secondary,
        )
        // Closes the panel without waiting.
        AppButton(text = "Done", onClick = onDone)
        // The form below is not composed while the confirmation shows.
        return
    }

    // Send stays disabled once no notes are left for today.
    val canSendNow = notes.leftToday > 0
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
        AppTextField(
            value = note,
            onValueChange = { note = UserNote.clip(it) },
            hint = "Tell us what went wrong",
            singleLine = false,
            onCancel = onDone,
        )
        if (testBuild) {
            // Warning, not error: nothing has gone wrong.
            AppText(
                text = "Test build: this note is not sent anywhere.",
                role = TextRole.Caption,
                tone = ContentTone.Warn,
            )
        } else {
            // Shown before sending: what a note carries and what it does not.
            AppText(
                text = "Your note is sent to Dordatro. Your question, the answer and your documents are not.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
            // A note going out is not an answer coming back.
            AppText(
                text = "We can't reply to notes.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppButton(
                text = "Send",
                style = ButtonStyle.Primary,
                enabled = canSendNow && note.isNotBlank(),
                onClick = {
                    onSendNote(note)
                    thanks = true
                },
            )
            AppButton(text = "Done", onClick = onDone)
            // Counted with UserNote.length, the same helper family as clip, rather than the raw
            // string length.
            val count = UserNote.length(note)
            // The daily-limit line takes precedence, so the counter is hidden while Send is
            // disabled for that reason.
            if (!canSendNow) {
                // Explains why Send is disabled.
                AppText(
                    text = "You've sent the most notes we take in a day.",
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                )
            } else if (count >= COUNTER_FROM) {
                AppText(
                    text = Strings.askRateNoteCount(count, 500),
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                )
            }
        }
    }
}

/** User-facing copy for the four reasons. */
fun reasonLabel(reason: FeedbackReason): String =
    when (reason) {
        // This when is an expression without else, so a new FeedbackReason will not compile until
        // it gets a label here.
        FeedbackReason.WRONG_OR_INCOMPLETE -> "Wrong or incomplete"
        FeedbackReason.NOT_FOUND -> "Couldn't find it in my documents"
        FeedbackReason.TOO_SLOW -> "Too slow"
        FeedbackReason.OTHER -> "Something else"
    }
