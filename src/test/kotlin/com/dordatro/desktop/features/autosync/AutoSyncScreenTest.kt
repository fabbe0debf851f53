/*
 * Drives the Auto Sync panel's view model over ScreenRig, with a real folder repository and a gate
 * that has no account. The scheduler gets a runner that only records passes. The panel reads the
 * scheduler's state and the gate's state, and it reaches the scheduler through AutoSyncOperations
 * for sync-now. One test links folders, refuses a nested one, toggles a folder and the brain, asks
 * for a sync and unlinks, then checks that the runner was never reached.
 */
package com.dordatro.desktop.features.autosync

import com.dordatro.desktop.core.autosync.AutoSyncActivity
import com.dordatro.desktop.core.autosync.AutoSyncGate
import com.dordatro.desktop.core.autosync.AutoSyncGateState
import com.dordatro.desktop.core.autosync.AutoSyncRunner
import com.dordatro.desktop.core.autosync.AutoSyncScheduler
import com.dordatro.desktop.core.autosync.PassTrigger
import com.dordatro.desktop.core.data.autosync.SqlDelightAutoSyncRepository
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.core.settings.AutoSyncConfig
import com.dordatro.desktop.features.ScreenRig
import com.dordatro.desktop.features.awaitState
import com.dordatro.desktop.features.eventually
import java.nio.file.Path
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.launch

/**
 * A brain's Auto Sync panel with the gate and scheduler `buildAutoSyncComponents` makes. Without
 * an account the gate refuses, so no pass reaches the runner.
 */
class AutoSyncScreenTest {
    private val rig = ScreenRig()
    private val docs = rig.documents
    private val brain = docs.brain()
    private val repository = SqlDelightAutoSyncRepository(docs.db, docs.io, docs.logger, docs.lock)
    /**
     * With no account the gate settles on Upgrade and refuses every pass. The workspace always
     * counts as personal.
     */
    private val gate = AutoSyncGate(account = null, settings = rig.settings, clock = docs.clock, isPersonalWorkspace = { true }, logger = docs.logger)
    /**
     * Collects the brain of each pass the runner gets, which must stay empty.
     */
    private val passes = mutableListOf<BrainId?>()
    private val scheduler = AutoSyncScheduler(
        scope = rig.scope,
        config = AutoSyncConfig(),
        clock = docs.clock,
        gate = gate::allowed,
        runner = object : AutoSyncRunner {
            override suspend fun run(trigger: PassTrigger, onlyBrain: BrainId?, deadline: Instant) { passes += onlyBrain }
            // No scheduled run has ever happened.
            override suspend fun lastScheduledRunAt(): Instant? = null
        },
        logger = docs.logger,
    )
    /**
     * Plays the folder picker: the panel's lambda reads it at click time, so assigning it changes
     * what the next click links.
     */
    private var picked: Path? = null
    private val panel = AutoSyncViewModel(
        rig.scope, brain, repository, rig.settings, scheduler.state, gate.state(), AutoSyncActivity(),
        AutoSyncOperations({ picked }, scheduler::syncNow, {}),
        docs.clock, docs.logger,
    )

    @AfterTest
    fun close() = rig.close()

    /**
     * Waits on the panel's state for up to ten seconds.
     */
    private fun await(condition: (AutoSyncUiState) -> Boolean) = awaitState(panel.uiState, condition)

    @Test
    fun `folders are linked, refused when nested, toggled and unlinked, and the gate keeps passes off without a plan`() {
        // The panel's screen keeps the state collected while it is open.
        rig.scope.launch { panel.uiState.collect {} }
        // The gate state starts Unknown. The first settled value is Upgrade, and the panel reports
        // passes as not allowed.
        assertEquals(AutoSyncGateState.Upgrade, await { it.gate != AutoSyncGateState.Unknown }.gate)
        assertFalse(panel.uiState.value.allowed)

        // The folder is written to disk with one file before it is picked, so linking finds a real
        // folder.
        picked = docs.root.resolve("linked").also { TestFiles.write(it, "a.txt", "Orchard notes.") }
        panel.onAction(AutoSyncAction.LinkFolderClicked)
        val linked = await { it.folders.size == 1 }.folders.single()
        assertEquals("linked", linked.name)

        // The new pick is inside the linked folder, which the panel refuses with InsideLinked.
        picked = picked!!.resolve("inner").also { TestFiles.write(it, "b.txt", "Inner notes.") }
        // A click while the first link is still finishing is dropped (one picker at a time), so
        // click until one is taken.
        eventually {
            panel.onAction(AutoSyncAction.LinkFolderClicked)
            panel.uiState.value.error != null
        }
        assertEquals(AutoSyncUiError.InsideLinked, panel.uiState.value.error)
        panel.onAction(AutoSyncAction.ErrorDismissed)

        // Turning the folder off keeps it linked but disabled.
        panel.onAction(AutoSyncAction.FolderToggled(linked.id, false))
        await { state -> state.folders.single().enabled.not() }

        // Turning the brain on stores its id in the settings' autoSyncBrainIds, which is checked
        // below.
        panel.onAction(AutoSyncAction.BrainToggled(true))
        await { it.brainOn }
        panel.onAction(AutoSyncAction.SyncNowClicked)
        // The scheduler takes another check only once the first has been through the gate.
        eventually { scheduler.syncNow(brain) }
        // Reads the settings flow, which holds exactly this brain's id.
        assertEquals(setOf(brain.value), awaitState(rig.settings.settings) { it.autoSyncBrainIds.isNotEmpty() }.autoSyncBrainIds)

        panel.onAction(AutoSyncAction.UnlinkClicked(linked.id))
        // The confirm dialog names the folder by id and by its name.
        await { it.dialog == AutoSyncDialogState.ConfirmUnlink(linked.id, "linked") }
        panel.onAction(AutoSyncAction.UnlinkConfirmed(linked.id))
        // Unlinking removes the folder and closes the dialog.
        await { it.folders.isEmpty() && it.dialog == null }
        // Every check asked for went to the gate, which refused it.
        assertEquals(emptyList(), passes)
    }
}
