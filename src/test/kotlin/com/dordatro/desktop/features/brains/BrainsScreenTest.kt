/*
 * Drives BrainViewModel over ScreenRig's repositories and settings, with callbacks that record
 * which brains were opened and deleted. act sends one action and waits for a settled state showing
 * its outcome. One test creates, renames, pins, sorts and deletes brains. The other checks
 * ordering by last opened time.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.brain.InvalidNameReason
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.ScreenRig
import com.dordatro.desktop.features.awaitState
import com.dordatro.desktop.ui.components.ContentState
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The Brains page as `ReadyApp` builds its view model, over a real workspace database. */
class BrainsScreenTest {
    private val rig = ScreenRig()
    /**
     * Each created brain is opened, so this holds ids in creation order, and the tests index into
     * it.
     */
    private val opened = mutableListOf<BrainId>()
    private val deleted = mutableListOf<BrainId>()
    private val brains = BrainViewModel(
        scope = rig.scope,
        brainRepositoryFor = { rig.documents.brains },
        documentRepositoryFor = { rig.documents.repository },
        workspaceSession = rig.session,
        onBrainOpened = { opened += it },
        onBrainDeleted = { deleted += it },
        settingsStore = rig.settings,
        brainDeleterFor = { rig.deleteBrain },
    )

    @AfterTest
    fun close() = rig.close()

    /** Sends [action] and waits for the first state that shows its outcome. */
    private fun act(action: BrainAction, outcome: (BrainUiState) -> Boolean): BrainUiState {
        brains.onAction(action)
        // Waiting for operationInProgress to clear keeps the outcome from being read off a state
        // in mid-operation.
        return awaitState(brains.uiState) { !it.operationInProgress && outcome(it) }
    }

    /**
     * Builds a predicate for act: true once the brain shows the wanted pin state.
     */
    private fun pinned(id: BrainId, pinned: Boolean) = { state: BrainUiState -> state.brains.any { it.id == id && it.isPinned == pinned } }

    @Test
    fun `brains are created, renamed, pinned up to five, sorted and deleted`() {
        // The content is Unknown until the first load. An empty workspace then gives Empty.
        assertEquals(ContentState.Empty, awaitState(brains.uiState) { it.content != ContentState.Unknown }.content)
        val names = listOf("Taxes", "recipes", "Garden", "Books", "Cars", "Alpha")
        names.forEachIndexed { index, name ->
            act(BrainAction.NewBrainClicked) { it.dialog == BrainDialogState.Create }
            // Waiting for the count to reach index + 1 makes each create land before the next
            // begins.
            act(BrainAction.CreateConfirmed(name)) { it.brains.size == index + 1 && it.dialog == null }
        }
        // Each new brain is opened as it is made.
        assertEquals(6, opened.size)

        act(BrainAction.NewBrainClicked) { it.dialog == BrainDialogState.Create }
        // A blank name is refused with the BLANK reason, and the create dialog stays open with the
        // error shown.
        val refused = act(BrainAction.CreateConfirmed("   ")) { it.operationError != null }
        assertEquals(BrainUiError.InvalidName(InvalidNameReason.BLANK), refused.operationError)
        assertEquals(BrainDialogState.Create, refused.dialog)
        // Dismissing closes the dialog and clears the error together.
        act(BrainAction.DialogDismissed) { it.dialog == null && it.operationError == null }

        // Taxes was made first, so it is the first opened id.
        val taxes = opened.first()
        act(BrainAction.RenameClicked(taxes)) { it.dialog == BrainDialogState.Rename(taxes, "Taxes") }
        act(BrainAction.RenameConfirmed(taxes, "Tax returns")) { state -> state.brains.any { it.name == "Tax returns" } }

        // Pins the first five: Tax returns, recipes, Garden, Books and Cars. Pinning the sixth,
        // Alpha, is refused with PinLimitReached.
        opened.take(5).forEach { act(BrainAction.SetPinned(it, true), pinned(it, true)) }
        val sixth = act(BrainAction.SetPinned(opened.last(), true)) { it.operationError != null }
        assertEquals(BrainUiError.PinLimitReached, sixth.operationError)
        act(BrainAction.ErrorDismissed) { it.operationError == null }
        // Unpinning Tax returns leaves four pinned.
        act(BrainAction.SetPinned(opened.first(), false), pinned(opened.first(), false))

        val sorted = act(BrainAction.SortOrderChosen(BrainSortOrder.NAME)) { it.sortOrder == BrainSortOrder.NAME }
        // Pinned first, each group by name whatever the case.
        assertEquals(listOf("Books", "Cars", "Garden", "recipes", "Alpha", "Tax returns"), sorted.brains.map { it.name })
        // The chosen order is stored in settings under the enum's name.
        assertEquals("NAME", awaitState(rig.settings.settings) { it.brainSortOrder == "NAME" }.brainSortOrder)

        val garden = sorted.brains.first { it.name == "Garden" }.id
        act(BrainAction.DeleteClicked(garden)) { it.dialog is BrainDialogState.ConfirmDelete }
        // Deleting goes through the confirm dialog, then drops the brain from the list and closes
        // the dialog.
        act(BrainAction.DeleteConfirmed(garden)) { state -> state.brains.none { it.id == garden } && state.dialog == null }
        assertEquals(listOf(garden), deleted)
        // The deleted callback fired once, the repository no longer finds the brain, and five
        // remain.
        assertEquals(null, runBlocking { rig.documents.brains.getBrain(garden) })
        assertEquals(5, runBlocking { rig.documents.brains.observeBrains(rig.workspace.id).first() }.size)
    }

    @Test
    fun `by last opened, brains never opened come after the opened ones`() {
        awaitState(brains.uiState) { it.content != ContentState.Unknown }
        listOf("Never", "Older", "Newer").forEachIndexed { index, name ->
            act(BrainAction.NewBrainClicked) { it.dialog == BrainDialogState.Create }
            act(BrainAction.CreateConfirmed(name)) { it.brains.size == index + 1 && it.dialog == null }
        }
        // Creation order gives Never, Older and Newer, and Never is left never opened.
        val (_, older, newer) = opened
        runBlocking {
            // Opened times are written straight to the repository, and the view model picks them
            // up from its observed brains.
            rig.documents.brains.markOpened(older, Instant.parse("2026-01-01T10:00:00Z"))
            rig.documents.brains.markOpened(newer, Instant.parse("2026-02-01T10:00:00Z"))
        }
        // Waits until both opened times have reached the screen state.
        val sorted = awaitState(brains.uiState) { state -> state.brains.count { it.lastOpenedAt != null } == 2 }
        // No order was chosen in this test, and the state is LAST_OPENED.
        assertEquals(BrainSortOrder.LAST_OPENED, sorted.sortOrder)
        // The newest opened comes first, and the brain never opened comes last.
        assertEquals(listOf("Newer", "Older", "Never"), sorted.brains.map { it.name })
    }
}
