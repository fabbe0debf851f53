/*
 * Tests two shell jobs: the Try a Sample import over a fully started program, and the
 * last-question-per-brain lookup. The first test starts an AppRuntime inside a fresh ProgramHome
 * that has a SecretServiceRig keyring, and waits for Ready. It then builds an AppShellViewModel
 * from the runtime's dependencies and session, runs SampleDocumentsImporter, and checks the brain,
 * the navigation and the import batch report. The second test calls the lookup as a pure function
 * over hand-made ThreadListItem values.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.AppStartupState
import com.dordatro.desktop.app.ProgramHome
import com.dordatro.desktop.app.SecretServiceRig
import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.features.ask.ThreadListItem
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The shell's own handlers, joined as ReadyApp joins them over a started AppRuntime. */
class ShellJobsTest {
    /**
     * Sets user.home and the server URL for the test. It must exist before the keyring rig, whose
     * folder lives under its home.
     */
    private val program = ProgramHome("shell-jobs")
    private val keyring = SecretServiceRig(program.home.resolve("keyring"))

    @AfterTest
    fun close() {
        // Closed in reverse order of creation, because the keyring's files sit inside the program
        // home that close deletes.
        keyring.close()
        program.close()
    }

    @Test
    fun `Try a Sample creates the sample brain, opens it and imports both sample documents`() = runBlocking {
        // Dispatchers.Default serves as the main dispatcher, since no UI thread runs in the test.
        val runtime = AppRuntime(QuietLogger, mainDispatcher = Dispatchers.Default)
        runtime.start()
        // Waits up to 60 seconds for startup to leave Loading, then requires Ready, so a Failed
        // start fails here.
        val ready = assertIs<AppStartupState.Ready>(withTimeout(60_000) { runtime.startup.first { it !is AppStartupState.Loading } })
        // The test expects the runtime to have composed both the dependencies and the workspace
        // session once startup is Ready.
        val deps = requireNotNull(runtime.dependencies)
        val session = requireNotNull(runtime.workspaceSession)
        // Wired the way the running app wires it, with the runtime's scope and dependencies.
        val shell = AppShellViewModel(
            scope = runtime.scope,
            brainRepositoryFor = deps::brainRepository,
            workspaceRepository = deps.workspaceRepository,
            workspaceSession = session,
            clock = deps.clock,
            logger = deps.logger,
            settingsStore = deps.settingsStore,
        )
        // The importer works in the shell's active workspace, so the test waits until the shell
        // has taken up the workspace that startup reported.
        withTimeout(10_000) { shell.uiState.first { it.activeWorkspaceId == ready.workspaceId } }
        // The watcher is launched before the import runs, so the first finished batch is collected
        // even if it is reported while run is still going.
        val finished = CompletableDeferred<ImportActivityTracker.Finished>()
        val watcher = launch { finished.complete(deps.importActivity.finished.first()) }

        SampleDocumentsImporter(shell, deps).run()

        // single() asserts that the import made exactly one brain in the fresh workspace.
        val brain = deps.brainRepository(ready.workspaceId).observeBrains(ready.workspaceId).first().single()
        assertEquals("Sample documents", brain.name)
        // After the import the shell shows the new brain's page.
        assertEquals(AppDestination.BrainDetail(brain.id), shell.uiState.value.destination)
        val documents = deps.documentComponents(ready.workspaceId).repository.observeDocuments(brain.id).first()
        assertEquals(2, documents.size)
        // Without the embedding model both end failed; the batch reports both, and names the brain
        // only when a document became ready in it.
        val batch = withTimeout(30_000) { finished.await() }
        // Every document ends either ready or failed, so the two counts sum to 2. With 0 ready and
        // 2 failed, brainIds must be empty.
        assertEquals(2, batch.ready + batch.failed)
        assertEquals(if (batch.ready > 0) listOf(brain.id) else emptyList(), batch.brainIds)
        watcher.cancel()
        runtime.shutdown()
    }

    @Test
    fun `the last question per brain is the newest chat that includes it, an undated chat counting as oldest`() {
        val taxes = BrainId("taxes")
        val lease = BrainId("lease")
        fun chat(title: String, at: Long?, brains: List<BrainId>) =
            ThreadListItem(ChatThreadId(title), title, brains, updatedAt = at?.let(Instant::ofEpochSecond))

        // Worked case: taxes appears in undated (no time), older (10) and tie (10). The undated
        // chat ranks below both, and of the two at 10 the test expects older, the one listed
        // first. lease appears in older (10) and newer (20), so newer wins.
        val last = lastQuestionsByBrain(
            listOf(
                chat("undated", null, listOf(taxes)),
                chat("older", 10, listOf(taxes, lease)),
                chat("newer", 20, listOf(lease)),
                chat("tie", 10, listOf(taxes)),
            ),
        )
        assertEquals(mapOf(taxes to "older", lease to "newer"), last)
        // No chats gives an empty map.
        assertTrue(lastQuestionsByBrain(emptyList()).isEmpty())
    }
}
