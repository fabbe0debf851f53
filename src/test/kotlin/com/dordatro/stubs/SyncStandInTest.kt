package com.dordatro.stubs

import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.data.sync.SqlDelightSyncMutationRecorder
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.sync.ApproveDeviceUseCase
import com.dordatro.desktop.core.sync.ControlPlanePeerDirectory
import com.dordatro.desktop.core.sync.EnablePersonalSyncUseCase
import com.dordatro.desktop.core.sync.InboundSyncApplier
import com.dordatro.desktop.core.sync.JoinPersonalSyncUseCase
import com.dordatro.desktop.core.sync.OutboxPusher
import com.dordatro.desktop.core.sync.PeerRefreshPort
import com.dordatro.desktop.core.sync.SyncPuller
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Personal sync between data folders through the control-plane stand-in. */
class SyncStandInTest {
    private val rig = StandInRig()
    private val email = "ada@example.test"
    private val identity = rig.identity(email)

    @AfterTest
    fun close() = rig.close()

    /** A data folder with the sync parts the program wires for a personal workspace. */
    private inner class SyncFolder(name: String) {
        val folder = rig.DataFolder(name, identity)
        val keys = SqlDelightKeyManager(folder.workspace.database, WorkspaceId(StandInRig.WORKSPACE), folder.secrets, logger = QuietLogger)
        val syncClient = KtorSyncClient(rig.http, rig.url, QuietLogger)
        val controlClient = KtorControlPlaneClient(rig.http, rig.url, QuietLogger)
        val session = DeviceSessionProvider(syncClient, folder.identityStore, rig.clock)
        val recorder = SqlDelightSyncMutationRecorder(folder.global.database, folder.workspace.database, WorkspaceId(StandInRig.WORKSPACE), rig.clock)
        private val lock = folder.workspace.writeLock
        private val db = folder.workspace.database
        private val global = folder.global.database
        private val ws = StandInRig.WORKSPACE

        val enable = EnablePersonalSyncUseCase(db, global, ws, lock, Dispatchers.IO, folder.identityStore, keys, syncClient, session, recorder, rig.clock, QuietLogger, folder.registrar)
        val join = JoinPersonalSyncUseCase(db, global, ws, lock, Dispatchers.IO, folder.identityStore, keys, controlClient, session, rig.clock, QuietLogger, folder.registrar)
        val approve = ApproveDeviceUseCase(db, global, ws, keys, folder.identityStore, controlClient, session, QuietLogger)
        val push = OutboxPusher(db, global, ws, lock, Dispatchers.IO, keys, folder.identityStore, session, syncClient, QuietLogger)
        private val peers = ControlPlanePeerDirectory(controlClient, session)
        val pull = SyncPuller(
            db, global, ws, Dispatchers.IO, session, syncClient,
            InboundSyncApplier(db, global, ws, lock, Dispatchers.IO, keys, peers, rig.clock, QuietLogger),
            QuietLogger,
            object : PeerRefreshPort {
                override suspend fun refresh(): Int = peers.refresh()
            },
        )

        fun mode(): SyncMode = SyncMode.fromStorage(global.syncProfileQueries.selectProfile(ws).executeAsOneOrNull()?.mode)

        fun brainName(id: String): String? = db.brainQueries.selectBrainById(id).executeAsOneOrNull()?.name
    }

    @Test
    fun `enabling sync on an unpaid account is refused and leaves the folder local`() = runBlocking {
        identity.signIn(null)
        val desk = SyncFolder("desk")
        val refused = assertFailsWith<SyncException> { desk.enable.enable("Ada's desk", recoveryAcknowledged = true) }
        assertEquals(SyncErrorCode.PLAN_UPGRADE_REQUIRED, refused.code)
        assertEquals(SyncMode.LOCAL_ONLY, desk.mode())
    }

    @Test
    fun `once the account is paid a brain syncs from one data folder to a second one that joined by SAS approval`() = runBlocking {
        identity.signIn(null)
        rig.standIn.markAccountPaid(email)
        val desk = SyncFolder("desk")
        val brainId = "0b6c4d0e-7f1a-4c52-8f5e-3a3d2c1b0a99"
        desk.folder.workspace.database.brainQueries.insertBrain(brainId, "Research", false, rig.clock.instant(), rig.clock.instant(), null)
        desk.enable.enable("Ada's desk", recoveryAcknowledged = true)
        // What the sync coordinator does first when it starts (DefaultSyncCoordinator is not built yet).
        desk.folder.workspace.database.workspaceSyncQueries.promoteHeldOutbox()
        assertIs<OutboxPusher.Outcome.Pushed>(desk.push.pushOnce())

        val laptop = SyncFolder("laptop")
        val started = assertIs<JoinPersonalSyncUseCase.Started>(laptop.join.begin("Ada's laptop", recoveryAcknowledged = true))
        val enrollmentId = desk.controlClient.listDevices(desk.session.accessToken()).devices.single { !it.isSelf }.enrollmentId
        val pending = desk.approve.fetchPending(checkNotNull(enrollmentId))
        assertEquals(started.sasWords, pending.sasWords)
        desk.approve.approve(pending)
        assertEquals("KEY_DELIVERY", laptop.join.currentState(started.enrollmentId))
        laptop.join.complete()

        assertIs<SyncPuller.Outcome.Pulled>(laptop.pull.pullOnce())
        assertEquals("Research", laptop.brainName(brainId))
    }
}
