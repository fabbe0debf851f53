/*
 * Tests the program's start through AppRuntime. On an empty data folder it must reach Ready and
 * reopen the same workspace on a second start. Without a reachable keyring it must end Failed with
 * DatabaseKeyUnavailable. Each test gets its own ProgramHome, so the data folder resolves under a
 * fresh temporary user.home, and a recording Logger collects events that the assertions print on
 * failure.
 */
package com.dordatro.desktop.app

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.platform.AppDataDirectory
import java.nio.file.Path
import java.util.Collections
import kotlin.io.path.exists
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The program's start: AppRuntime bootstraps through AppDependencies.create on an empty data folder. */
class AppRuntimeTest {
    private val program = ProgramHome("app-runtime")
    private val home: Path = program.home
    /**
     * Synchronized because the runtime may log from several Dispatchers.Default threads at once.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * info records only the event name; warn and error also record their fields, and error records
     * the cause, so a failed assertion shows them.
     */
    private val logger = object : Logger {
        override fun info(event: String, vararg fields: Pair<String, Any?>) { events += event }
        override fun warn(event: String, vararg fields: Pair<String, Any?>) { events += "warn $event ${fields.toList()}" }
        override fun error(event: String, cause: Throwable?, vararg fields: Pair<String, Any?>) { events += "error $event $cause ${fields.toList()}" }
    }

    @AfterTest
    fun close() = program.close()

    /**
     * Starts the runtime and blocks up to 60 seconds until startup leaves Loading, returning the
     * Ready or Failed state.
     */
    private fun startedState(runtime: AppRuntime): AppStartupState = runBlocking {
        runtime.start()
        withTimeout(60_000) { runtime.startup.first { it !is AppStartupState.Loading } }
    }

    @Test
    fun `the program starts to Ready on an empty data folder and reopens the same workspace on the next start`() {
        // Resolves under home only because ProgramHome pointed user.home there.
        val dataFolder = AppDataDirectory().resolve()
        assertTrue(dataFolder.startsWith(home), "data folder $dataFolder")

        SecretServiceRig(home.resolve("keyring")).use {
            val first = AppRuntime(logger, mainDispatcher = Dispatchers.Default)
            val ready = assertIs<AppStartupState.Ready>(startedState(first), "$events")
            // The first start creates the global database in the empty data folder.
            assertTrue(dataFolder.resolve("global.sqlite").exists())
            // The session's active workspace is the one that Ready reports.
            assertEquals(ready.workspaceId, first.workspaceSession?.activeWorkspace?.value?.id)
            // Shut down before the second runtime opens the same data folder.
            first.shutdown()

            val second = AppRuntime(logger, mainDispatcher = Dispatchers.Default)
            // A second runtime over the same folder and keyring must end in an equal Ready state,
            // so the workspace id is reused rather than a new workspace being made.
            assertEquals(ready, startedState(second), "$events")
            second.shutdown()
        }
    }

    @Test
    fun `without a keyring to keep the database key the start fails with that error`() {
        // Points dbus-java at a socket path where nothing listens, so no Secret Service is
        // reachable. setProperty returns the old value so it can be restored.
        val previousBus = System.setProperty("DBUS_SESSION_BUS_ADDRESS", "unix:path=${home.resolve("no-bus")}")
        try {
            val runtime = AppRuntime(logger, mainDispatcher = Dispatchers.Default)
            assertEquals(AppStartupState.Failed(AppStartupError.DatabaseKeyUnavailable), startedState(runtime), "$events")
            runtime.shutdown()
        } finally {
            // Restores or clears the bus property so later tests find their own bus.
            if (previousBus == null) System.clearProperty("DBUS_SESSION_BUS_ADDRESS") else System.setProperty("DBUS_SESSION_BUS_ADDRESS", previousBus)
        }
    }
}
