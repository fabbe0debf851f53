/*
 * Checks AssetSetupViewModel's failure, retry, quit and skip rules against a hand-written
 * AssetSetupOperations. Its install fails on the first call and succeeds on later ones. An install
 * starts without any action being sent, so each test first waits for the Failed phase. It then
 * drives actions and reads the counters that the finish and quit callbacks update.
 */
package com.dordatro.desktop.features.firstrun

import com.dordatro.desktop.core.assets.AssetInstallFailure
import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.core.assets.AssetPurpose
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.features.awaitState
import com.dordatro.desktop.features.eventually
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The asset setup screen's rules. The installer is replaced by one whose first install fails
 * with a full disk and whose second succeeds; nothing is downloaded.
 */
class AssetSetupScreenTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The install state the view model observes; install() sets it to Failed or Done.
     */
    private val installs = MutableStateFlow<AssetInstallState>(AssetInstallState.Idle)
    private var attempts = 0
    /**
     * Becomes true only through markInstalled; isSatisfied and the search item's installed flag
     * both read it.
     */
    private var installed = false
    private val operations = object : AssetSetupOperations {
        override val installState = installs
        override suspend fun isSatisfied() = installed
        // Search is missing until markInstalled, while OCR always reports installed, which gives
        // the Waiting, Installed pair the first test expects.
        override suspend fun required() = listOf(RequiredAsset(AssetPurpose.SEARCH, 200L, installed), RequiredAsset(AssetPurpose.OCR, 100L, true))
        override suspend fun install(keepTrying: Boolean): Boolean {
            attempts++
            installs.value = if (attempts == 1) AssetInstallState.Failed(AssetInstallFailure.DISK_FULL, 50, 200) else AssetInstallState.Done
            // Returns false on the first attempt and true afterwards, matching the state just set.
            return attempts > 1
        }
        override suspend fun markInstalled() { installed = true }
    }
    private var finished = 0
    private var quit = false

    @AfterTest
    fun close() = scope.cancel()

    private fun setup(hasExistingLibrary: Boolean) =
        AssetSetupViewModel(scope, operations, QuietLogger, hasExistingLibrary, { finished++ }, { quit = true })

    @Test
    fun `a failed download waits for Try Again, which installs and finishes, and quitting asks first`() {
        val setup = setup(hasExistingLibrary = false)
        val failed = awaitState(setup.state) { it.phase is AssetSetupPhase.Failed }
        // The failure keeps the disk-full reason and both numbers from the installer, and retrying
        // is false because no retry has started.
        assertEquals(AssetSetupPhase.Failed(AssetInstallFailure.DISK_FULL, retrying = false, 50, 200), failed.phase)
        assertEquals(listOf(AssetItemState.Waiting, AssetItemState.Installed), failed.items.map { it.state })
        // Without an existing library there is nothing to continue with, so continuing is not
        // offered.
        assertFalse(continueOffered(setup.hasExistingLibrary, failed.phase))

        setup.onAction(AssetSetupAction.QuitRequested)
        awaitState(setup.state) { it.confirmQuit }
        setup.onAction(AssetSetupAction.QuitDismissed)
        awaitState(setup.state) { !it.confirmQuit }

        setup.onAction(AssetSetupAction.Retry)
        awaitState(setup.state) { it.phase == AssetSetupPhase.Done }
        eventually { finished == 1 }
        assertTrue(installed)
        assertEquals(2, attempts)
        setup.onAction(AssetSetupAction.Quit)
        assertTrue(quit)
    }

    @Test
    fun `after an update a failed download can be skipped to keep the existing library`() {
        val setup = setup(hasExistingLibrary = true)
        val failed = awaitState(setup.state) { it.phase is AssetSetupPhase.Failed }
        assertTrue(continueOffered(setup.hasExistingLibrary, failed.phase))
        setup.onAction(AssetSetupAction.ContinueWithout)
        // ContinueWithout finishes at once with no second install, so nothing is marked installed.
        assertEquals(1, finished)
        assertFalse(installed)
    }
}
