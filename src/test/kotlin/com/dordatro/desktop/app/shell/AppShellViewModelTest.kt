/*
 * Tests AppShellViewModel's rules for navigation, text size, the sidebar and the quit question
 * against real stores in a temporary folder. Fields build the stack in dependency order. First
 * come the global database and the workspace repository, then the personal workspace, its
 * workspace database and brain repository, then settings. Last, the shell is built on its own
 * scope. Tests drive the shell, wait on its uiState flow, and read the stores to confirm that
 * choices were written.
 */
package com.dordatro.desktop.app.shell

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.core.data.brain.SqlDelightBrainRepository
import com.dordatro.desktop.core.data.sync.SyncMutationRecorder
import com.dordatro.desktop.core.data.workspace.DefaultWorkspaceSession
import com.dordatro.desktop.core.data.workspace.SqlDelightWorkspaceRepository
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.openGlobal
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.desktop.ui.design.DordatroSizes
import java.nio.file.Files
import java.time.Clock
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The shell's own rules, over the real workspace, brain and settings stores on a temp folder. */
class AppShellViewModelTest {
    private val dir = Files.createTempDirectory("shell")
    private val secrets = MemorySecretStore()
    private val clock = Clock.systemUTC()
    private val global = openGlobal(dir.resolve("global.sqlite"), secrets)
    private val workspaces = SqlDelightWorkspaceRepository(global.database, clock, Dispatchers.IO, QuietLogger, global.writeLock)
    /**
     * Field initializers cannot suspend, so runBlocking creates the personal workspace here. Its
     * id names the workspace database below.
     */
    private val personal = runBlocking { workspaces.getOrCreateLocalWorkspace() }
    private val workspace = openWorkspace(dir.resolve("workspace.sqlite"), personal.id.value, secrets)
    private val brains = SqlDelightBrainRepository(
        workspace.database, personal.id, clock, Dispatchers.IO, QuietLogger, workspace.writeLock,
        object : SyncMutationRecorder {
            override fun recordInCurrentTransaction(mutation: LocalSyncMutation) = Unit
        },
    )
    // Startup reads the settings once (reporting attaches to them), which starts their flow.
    private val settings = JsonFileSettingsStore(dir.resolve("settings.json"), Dispatchers.IO, QuietLogger)
        .also { runBlocking { it.get() } }
    /**
     * Shell work runs on this scope, which close cancels before the databases close.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val shell = AppShellViewModel(
        scope = scope,
        brainRepositoryFor = { brains },
        workspaceRepository = workspaces,
        workspaceSession = DefaultWorkspaceSession(workspaces, personal, QuietLogger),
        clock = clock,
        logger = QuietLogger,
        settingsStore = settings,
    )

    @AfterTest
    fun close() {
        scope.cancel()
        workspace.close()
        global.close()
    }

    /**
     * Blocks up to 5 seconds for the first uiState that satisfies predicate and returns it.
     */
    private fun awaitState(predicate: (AppShellUiState) -> Boolean): AppShellUiState =
        runBlocking { withTimeout(5_000) { shell.uiState.first(predicate) } }

    @Test
    fun `navigation opens a brain, settings return to where they were opened, a deleted brain leaves its page`() = runBlocking {
        // The active workspace is set asynchronously, so the test waits for it before making a
        // brain.
        assertEquals(personal.id, awaitState { it.activeWorkspaceId != null }.activeWorkspaceId)
        val brain = brains.createBrain(personal.id, "Taxes")

        shell.navigateTo(AppDestination.Brains)
        // Settings are opened from Brains, so Brains is where closing them returns.
        shell.openSettings(SettingsPane.Ai)
        // Re-targeting the pane while on Settings keeps Brains as the way back.
        shell.openSettings(SettingsPane.Privacy)
        assertEquals(AppDestination.Settings(SettingsPane.Privacy), awaitState { it.destination is AppDestination.Settings && it.chrome.settingsPane == SettingsPane.Privacy }.destination)
        shell.closeSettings()
        assertEquals(AppDestination.Brains, awaitState { it.destination == AppDestination.Brains }.destination)

        shell.openBrain(brain.id)
        awaitState { it.destination == AppDestination.BrainDetail(brain.id) }
        // Opening a brain marks it opened in its store.
        assertNotNull(withTimeout(5_000) { brains.observeBrains(personal.id).first { list -> list.single().lastOpenedAt != null } })
        // Deleting the open brain sends the shell back to the Brains list.
        shell.onBrainDeleted(brain.id)
        assertEquals(AppDestination.Brains, awaitState { it.destination == AppDestination.Brains }.destination)
    }

    @Test
    fun `text size steps stay within the scale and reset to actual size, and the choice is stored`() = runBlocking {
        // The scale starts at actual size, 1.0f. The test expects one step up to reach steps[2]
        // and a second to reach the largest step.
        val steps = DordatroSizes.textScaleSteps
        shell.stepTextScale(1, steps)
        awaitState { it.chrome.textScale == steps[2] }
        shell.stepTextScale(1, steps)
        awaitState { it.chrome.textScale == steps.last() }
        // The step is written to the settings store.
        assertEquals(steps.last(), settings.get().textScale)
        // Reset returns to 1.0f, not to the first or last step.
        shell.resetTextScale()
        awaitState { it.chrome.textScale == 1.0f }
        // More steps down than the scale has: the size stops at the smallest one.
        repeat(steps.size) { shell.stepTextScale(-1, steps) }
        awaitState { it.chrome.textScale == steps.first() }
        // Waits 300 ms so the last of the rapid steps has reached the store before it is read.
        delay(300)
        assertEquals(steps.first(), settings.get().textScale)
        // The shell still shows the smallest size once the store has settled.
        assertEquals(steps.first(), shell.uiState.value.chrome.textScale)
    }

    @Test
    fun `the sidebar hides and shows again and the quit question can be turned off`() = runBlocking {
        // The sidebar starts visible with fresh settings.
        assertEquals(true, awaitState { true }.chrome.sidebarVisible)
        shell.toggleSidebar()
        awaitState { !it.chrome.sidebarVisible }
        // Hiding the sidebar is stored.
        assertFalse(settings.get().sidebarVisible)
        shell.toggleSidebar()
        awaitState { it.chrome.sidebarVisible }

        // The quit question is on by default.
        assertEquals(true, settings.get().confirmQuit)
        shell.saveConfirmQuit(false)
        // The choice is already stored when saveConfirmQuit returns, before uiState reflects it.
        assertFalse(settings.get().confirmQuit)
        // uiState follows the stored setting once the settings flow delivers it.
        assertFalse(awaitState { !it.chrome.confirmQuit }.chrome.confirmQuit)
    }
}
