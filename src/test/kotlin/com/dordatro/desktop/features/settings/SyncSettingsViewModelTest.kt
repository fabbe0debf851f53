package com.dordatro.desktop.features.settings

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.core.data.workspace.SqlDelightWorkspaceRepository
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.WorkspaceDatabaseManager
import com.dordatro.desktop.core.database.openGlobal
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.settings.JsonAppConfigLoader
import com.dordatro.desktop.core.settings.JsonFileSettingsStore
import com.dordatro.desktop.ui.Strings
import com.dordatro.stubs.StandInRig
import com.dordatro.stubs.eventually
import java.nio.file.Files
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
    private val previousTrust: SSLContext = SSLContext.getDefault().also { SSLContext.setDefault(rig.standIn.clientSslContext()) }
    private val email = "ada@example.test"
    private val identity = rig.identity(email)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val folder = Files.createDirectories(rig.dir.resolve("desk"))
    private val secrets = MemorySecretStore()
    private val global = openGlobal(folder.resolve("global.sqlite"), secrets)
    private val dependencies = AppDependencies(
        workspaceRepository = SqlDelightWorkspaceRepository(global.database, rig.clock, Dispatchers.IO, QuietLogger, global.writeLock),
        logger = QuietLogger,
        clock = rig.clock,
        secretStore = secrets,
        settingsStore = JsonFileSettingsStore(folder.resolve("settings.json"), Dispatchers.IO, QuietLogger),
        appConfig = JsonAppConfigLoader(folder.resolve("dordatro-config.json"), QuietLogger).load(),
        appDataDirectory = folder,
        globalHandle = global,
        workspaceManager = WorkspaceDatabaseManager(folder.resolve("workspaces"), secrets, rig.clock, QuietLogger),
        ioDispatcher = Dispatchers.IO,
        accountIdentitySession = identity,
    )

    @AfterTest
    fun close() {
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
        val refused = eventually(state) { !it.enabling && it.error != null }
        assertEquals(Strings.syncErrorText(SyncErrorCode.PLAN_UPGRADE_REQUIRED), refused.error)
        assertEquals(SyncMode.LOCAL_ONLY, refused.mode)

        rig.standIn.markAccountPaid(email)
        viewModel.onAction(SyncSettingsAction.EnableClicked)
        val enabled = eventually(state) { !it.enabling && it.registered && it.mode == SyncMode.ENABLED }
        assertNull(enabled.error)
    }
}
