/*
 * Drives the sync settings view model over dependencies composed for a data folder named "desk",
 * signed in against the rig's control-plane server. Field initialisers run top to bottom, so the
 * default SSL context is swapped in before the dependencies are built, and close() undoes these
 * steps in reverse. The test enables sync twice on one view model. The first attempt is refused
 * because of the plan. After the account is marked paid, the second attempt succeeds and the
 * earlier error is cleared.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.dataFolderDependencies
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.ui.Strings
import com.dordatro.stubs.StandInRig
import com.dordatro.stubs.eventually
import javax.net.ssl.SSLContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/**
 * Settings → Sync over AppDependencies as the program composes a data folder, against the
 * control-plane stand-in (trusted as the README's run command trusts it): enabling is refused
 * while the account is unpaid, and turns sync on once it is paid.
 */
class SyncSettingsViewModelTest {
    private val rig = StandInRig()
    /**
     * Replaces the process-wide default SSLContext with the rig's client context, keeping the
     * previous one so close() can restore it for later tests.
     */
    private val previousTrust: SSLContext = SSLContext.getDefault().also { SSLContext.setDefault(rig.standIn.clientSslContext()) }
    private val email = "ada@example.test"
    private val identity = rig.identity(email)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dependencies = dataFolderDependencies(rig, "desk", identity)

    @AfterTest
    fun close() {
        // Cancels the view model's coroutines before the dependencies and the rig they call into
        // are closed.
        scope.cancel()
        dependencies.close()
        SSLContext.setDefault(previousTrust)
        rig.close()
    }

    @Test
    fun `enabling sync is refused while the account is unpaid and turns sync on once it is paid`(): Unit = runBlocking {
        identity.signIn(null)
        val workspace = dependencies.workspaceRepository.getOrCreateLocalWorkspace().id
        val viewModel = SyncSettingsViewModel(scope, dependencies, workspace, defaultDeviceName = "Ada's desk")
        val state = { viewModel.uiState.value }
        eventually(state) { it.activity != null } // the pane has built its sync components and shows their state
        viewModel.onAction(SyncSettingsAction.RecoveryAcknowledgedChanged(true))

        viewModel.onAction(SyncSettingsAction.EnableClicked)
        // Waiting for enabling to drop as well as for an error means the first attempt has
        // finished, not merely started.
        val refused = eventually(state) { !it.enabling && it.error != null }
        assertEquals(Strings.syncErrorText(SyncErrorCode.PLAN_UPGRADE_REQUIRED), refused.error)
        assertEquals(SyncMode.LOCAL_ONLY, refused.mode)

        rig.standIn.markAccountPaid(email)
        viewModel.onAction(SyncSettingsAction.EnableClicked)
        val enabled = eventually(state) { !it.enabling && it.registered && it.mode == SyncMode.ENABLED }
        assertNull(enabled.error)
    }
}
