/*
 * Exercises the Ask screen through AskViewModelRig: answering, stopping and retrying,
 * double-checking, citations and reveals, thread management, pins, answer feedback and saving as
 * Word. Each test makes its own rig, whose state is checked through uiState and, where persistence
 * matters, through the rig's chat storage. The rig is kept in a field so the after-test hook
 * closes it even when an assertion fails.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.AnswerCheck
import com.dordatro.desktop.core.domain.chat.AnswerRating
import com.dordatro.desktop.core.domain.chat.ChatRole
import com.dordatro.desktop.core.domain.chat.ChatTurnStatus
import com.dordatro.desktop.core.domain.chat.FeedbackReason
import com.dordatro.desktop.core.reporting.UsageEvent
import java.nio.file.Files
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The Ask screen's jobs through its view model, on a temp workspace, answered by the language-model
 * stand-in on the own-key route (see [AskViewModelRig]).
 */
class AskViewModelTest {
    /**
     * This is null until a test calls rig(), so close has nothing to do for a test that never made
     * one.
     */
    private var rig: AskViewModelRig? = null

    /**
     * Records the new rig for close before handing it to the test.
     */
    private fun rig(chunkDelayMillis: Long = 0) = AskViewModelRig(chunkDelayMillis).also { rig = it }

    @AfterTest
    fun close() {
        rig?.close()
    }

    /**
     * The newest assistant message, which is the answer just given in the selected thread.
     */
    private fun AskUiState.answer(): AskMessageItem = messages.last { it.role == ChatRole.ASSISTANT }

    @Test
    fun `a question is answered in the thread, quoting the brain's document`() {
        val rig = rig()
        val state = rig.askAboutTheLease()
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), state.messages.map { it.role })
        assertTrue(state.answer().content.contains("written consent from the landlord"), state.answer().content)
        // The first question opens a thread, which becomes selected and is the only one.
        assertEquals(state.selectedThreadId, state.threads.single().id)
        assertTrue(!state.isRunning)
    }

    @Test
    fun `stop ends a running answer and retry asks again`() {
        // 200 ms per chunk keeps the answer streaming long enough for Stop to land before the
        // consent text arrives.
        val rig = rig(chunkDelayMillis = 200)
        rig.ask.storeDocument()
        runBlocking { rig.ask.configureOwnKey() }
        rig.await { state -> state.availableBrains.isNotEmpty() }
        // Toggles only when nothing is selected, so an existing selection is not undone.
        if (rig.viewModel.uiState.value.selectedBrainIds.isEmpty()) rig.viewModel.onAction(AskAction.BrainToggled(rig.ask.brain))
        rig.await { it.selectedBrainIds.isNotEmpty() }
        rig.viewModel.onAction(AskAction.ComposerChanged("Are pets allowed in the flat?"))
        rig.viewModel.onAction(AskAction.SendClicked)
        // Waiting for a selected thread makes sure the turn exists, so the Cancelled state has a
        // turn to retry.
        rig.await("the run to be accepted") { it.isRunning && it.selectedThreadId != null }
        rig.viewModel.onAction(AskAction.StopClicked)
        val stopped = rig.await { !it.isRunning }
        // The cancelled state carries the turn id that RetryClicked reruns, which is also used to
        // check storage below.
        val cancelled = assertIs<AskExecutionState.Cancelled>(stopped.executionState)
        assertTrue(stopped.messages.none { it.role == ChatRole.ASSISTANT && it.content.contains("written consent") })
        // Storage marks the turn cancelled after the screen shows it stopped, so this polls
        // instead of reading once.
        rig.eventually("the stopped turn to be settled") {
            runBlocking { rig.ask.chats.getTurn(cancelled.retryTurnId) }?.status == ChatTurnStatus.CANCELLED
        }

        rig.viewModel.onAction(AskAction.RetryClicked)
        // The retry streams with the same 200 ms delay, so this waits for the consent text rather
        // than for isRunning alone.
        val answered = rig.await { state -> state.messages.any { it.role == ChatRole.ASSISTANT && it.content.contains("written consent") } }
        assertTrue(answered.answer().content.contains("written consent from the landlord"))
    }

    @Test
    fun `a thread opened after a stopped answer shows neither its retry nor an error`() {
        val rig = rig(chunkDelayMillis = 200)
        // The first thread is answered in full. Only the second is stopped, and the test checks
        // that its state does not leak into the first.
        val other = rig.askAboutTheLease("Who must consent to pets?").selectedThreadId!!
        rig.viewModel.onAction(AskAction.NewChatClicked)
        rig.await { it.selectedThreadId == null && it.messages.isEmpty() }
        rig.viewModel.onAction(AskAction.ComposerChanged("Are pets allowed in the flat?"))
        rig.viewModel.onAction(AskAction.SendClicked)
        // The new run must belong to a thread other than the first, so Stop cancels the right one.
        rig.await("the run to be accepted") { it.isRunning && it.selectedThreadId.let { id -> id != null && id != other } }
        rig.viewModel.onAction(AskAction.StopClicked)
        assertIs<AskExecutionState.Cancelled>(rig.await { !it.isRunning }.executionState)

        // Opening another thread should reset the execution state to Idle and leave no error from
        // the stopped run.
        rig.viewModel.onAction(AskAction.ThreadSelected(other))
        val opened = rig.await("the other thread's messages") { it.selectedThreadId == other && it.messages.firstOrNull()?.content == "Who must consent to pets?" }
        assertEquals(AskExecutionState.Idle, opened.executionState)
        assertNull(opened.operationError)
    }

    @Test
    fun `double-check asks the question again with the answer checked`() {
        val rig = rig()
        val first = rig.askAboutTheLease()
        // Double-check targets the turn of the first answer.
        rig.viewModel.onAction(AskAction.DoubleCheckClicked(first.answer().turnId))
        // The checked answer arrives as a second assistant message in the same thread, so two
        // answers mark it done.
        val checked = rig.await("the checked answer") { state -> !state.isRunning && state.messages.count { it.role == ChatRole.ASSISTANT } == 2 }
        assertTrue(checked.answer().content.contains("written consent from the landlord"))
        assertTrue(checked.answer().turnId != first.answer().turnId)
        // The stored turn of the new answer carries the CHECKED mark.
        val turn = runBlocking { rig.ask.chats.getTurn(checked.answer().turnId) }
        assertEquals(AnswerCheck.CHECKED, turn?.answerCheck)
    }

    @Test
    fun `a citation shows its passage and reveals its document`() {
        val rig = rig()
        val answer = rig.askAboutTheLease().answer()
        val citation = answer.citations.first()
        // Citations are addressed by the answer's message id and the citation's ordinal.
        rig.viewModel.onAction(AskAction.CitationClicked(answer.id, citation.ordinal))
        val preview = rig.await { it.citationPopover != null }.citationPopover!!.preview
        // The rig stores the lease under this name, so the popover shows the stored document's
        // name.
        assertEquals("lease.md", preview.documentDisplayName)
        assertTrue(preview.excerpt.orEmpty().contains("written consent"), preview.excerpt)
        rig.viewModel.onAction(AskAction.RevealDocumentClicked(answer.id, citation.ordinal))
        // The reveal runs off the calling thread, so the recorded list is polled.
        rig.eventually("the document to be revealed") { rig.revealed.isNotEmpty() }
        // Exactly one reveal, of the document the citation points at.
        assertEquals(listOf(citation.source.documentId), rig.revealed.toList())
    }

    @Test
    fun `threads are started, selected, renamed and deleted`() {
        val rig = rig()
        val firstThread = rig.askAboutTheLease().selectedThreadId!!
        rig.viewModel.onAction(AskAction.NewChatClicked)
        // New chat clears the selection and messages. No thread exists until a question is sent.
        rig.await { it.selectedThreadId == null && it.messages.isEmpty() }
        // Sending from the empty composer creates the second thread.
        val second = rig.send("Who must consent to pets?")
        val secondThread = second.selectedThreadId!!
        assertEquals(2, second.threads.size)

        rig.viewModel.onAction(AskAction.ThreadSelected(firstThread))
        // Checks the first message as well as the selected id, so the state has loaded the first
        // thread's messages and not just switched ids.
        rig.await("the first thread's messages") { it.selectedThreadId == firstThread && it.messages.firstOrNull()?.content == "Are pets allowed in the flat?" }

        rig.viewModel.onAction(AskAction.RenameThreadClicked(firstThread))
        assertIs<AskDialogState.RenameThread>(rig.await { it.dialog != null }.dialog)
        rig.viewModel.onAction(AskAction.RenameThreadConfirmed(firstThread, "Pets"))
        // The rename's dialog closes only after its new title is stored; until then it could close the next one.
        rig.await { state -> state.dialog == null && state.threads.any { it.id == firstThread && it.title == "Pets" } }

        // Deleting first opens a confirm dialog, and nothing is removed until it is confirmed.
        rig.viewModel.onAction(AskAction.DeleteThreadClicked(secondThread))
        assertIs<AskDialogState.ConfirmDeleteThread>(rig.await { it.dialog is AskDialogState.ConfirmDeleteThread }.dialog)
        rig.viewModel.onAction(AskAction.DeleteThreadConfirmed(secondThread))
        val left = rig.await { state -> state.threads.none { it.id == secondThread } }
        // Only the first thread is left, now titled "Pets".
        assertEquals(listOf(firstThread), left.threads.map { it.id })
    }

    @Test
    fun `a thread is pinned to its brain and unpinned`() {
        val rig = rig()
        val thread = rig.askAboutTheLease().selectedThreadId!!
        // A pin joins a brain and a thread, and the same action removes it when pinned is false.
        rig.viewModel.onAction(AskAction.ChatPinToggled(rig.ask.brain, thread, pinned = true))
        val pinned = rig.await { state -> state.chatPins.any { it.threadId == thread } }
        // Exactly one pin exists, and it is on the rig's brain.
        assertEquals(rig.ask.brain, pinned.chatPins.single().brainId)
        rig.viewModel.onAction(AskAction.ChatPinToggled(rig.ask.brain, thread, pinned = false))
        rig.await { state -> state.chatPins.none { it.threadId == thread } }
    }

    @Test
    fun `an answer is rated down with a reason and a note`() {
        val rig = rig()
        val answer = rig.askAboutTheLease().answer()
        // Rating, reason and note are sent one at a time, each waited for, so a reason is never
        // picked before its rating shows.
        rig.viewModel.onAction(AskAction.AnswerRated(answer.id, AnswerRating.DOWN))
        rig.await { it.answer().feedback?.rating == AnswerRating.DOWN }
        rig.viewModel.onAction(AskAction.AnswerFeedbackReasonPicked(answer.id, FeedbackReason.entries.first()))
        rig.await { it.answer().feedback?.reason == FeedbackReason.entries.first() }
        rig.viewModel.onAction(AskAction.AnswerFeedbackNoteSent(answer.id, "The quote is right but short."))
        // The note goes out as an AnswerFeedback usage event. The poll looks for one that carries
        // a note.
        rig.eventually("the note to be reported") { rig.tracked.filterIsInstance<UsageEvent.AnswerFeedback>().any { it.note != null } }
        // first gives the stored feedback map of the selected thread, keyed by answer message id.
        val stored = runBlocking { rig.ask.chats.observeFeedback(rig.viewModel.uiState.value.selectedThreadId!!).first() }
        assertEquals(AnswerRating.DOWN, stored.getValue(answer.id).rating)
        assertEquals(FeedbackReason.entries.first(), stored.getValue(answer.id).reason)
    }

    @Test
    fun `an answer is saved as a Word document`() {
        val rig = rig()
        val answer = rig.askAboutTheLease().answer()
        rig.viewModel.onAction(AskAction.SaveDocumentClicked(answer.id))
        // Saving opens a dialog that holds the title and, once written, the saved file.
        assertIs<AskDialogState.SaveDocument>(rig.await { it.dialog is AskDialogState.SaveDocument }.dialog)
        rig.viewModel.onAction(AskAction.SaveDocumentTitleChanged("Pets in the flat"))
        rig.viewModel.onAction(AskAction.SaveDocumentConfirmed)
        // savedFile is set only after the exporter has written the file into saveFolder.
        val saved = rig.await { (it.dialog as? AskDialogState.SaveDocument)?.savedFile != null }
        val file = assertNotNull((saved.dialog as AskDialogState.SaveDocument).savedFile)
        assertTrue(file.toString().endsWith(".docx"), file.toString())
        assertTrue(Files.size(file) > 0)
        // A .docx is a zip archive, and its body text lives in word/document.xml.
        val body = ZipFile(file.toFile()).use { zip -> zip.getInputStream(zip.getEntry("word/document.xml")).readBytes().decodeToString() }
        assertTrue(body.contains("written consent from the landlord"), "the document holds the answer")
    }
}
