/*
 * Tests account refresh and personal sync across data folders that dataFolderDependencies builds
 * under one StandInRig, all signed in through the same identity. Each device is an AppDependencies
 * whose sync components run in a shared supervisor scope against the rig's control plane URL.
 * Enabling sync needs a paid account. A second device joins in three steps: it begins the join,
 * the first device approves it after matching SAS words, and it completes the join. Sync then
 * brings it the first device's brain.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.createAIHttpClient
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.sync.JoinPersonalSyncUseCase
import com.dordatro.stubs.StandInRig
import com.dordatro.stubs.eventually
import javax.net.ssl.SSLContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Personal sync between two data folders through the app's own wiring (AppDependencies and the
 * SyncComponents it builds) against the control-plane stand-in, reached over TLS with the JVM's
 * default trust as the README's run command sets it.
 */
class AppSyncTest {
    private val rig = StandInRig()
    /**
     * Default trust is swapped for the ControlPlaneStandIn's client context so TLS connections
     * made with the JVM default reach it; close restores it.
     */
    private val previousTrust: SSLContext = SSLContext.getDefault().also { SSLContext.setDefault(rig.standIn.clientSslContext()) }
    private val email = "ada@example.test"
    private val identity = rig.identity(email)
    /**
     * SupervisorJob keeps one failing background job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val devices = mutableListOf<AppDependencies>()

    @AfterTest
    fun close() {
        // The scope is cancelled before the devices close, so no sync job keeps using a closed
        // database.
        scope.cancel()
        devices.forEach(AppDependencies::close)
        SSLContext.setDefault(previousTrust)
        rig.close()
    }

    /** One data folder, composed the way AppDependencies.create composes it. */
    private fun device(name: String, identity: IdentitySessionProvider): AppDependencies =
        dataFolderDependencies(rig, name, identity, createAIHttpClient()).also { devices += it }

    private suspend fun AppDependencies.localWorkspace(): WorkspaceId = workspaceRepository.getOrCreateLocalWorkspace().id

    /**
     * Builds sync components for the workspace that run on the shared scope.
     */
    private suspend fun AppDependencies.sync(workspace: WorkspaceId) = syncComponents(workspace, scope, controlPlaneUrl())

    @Test
    fun `a sign-in after the start refreshes the account the app shows`() = runBlocking {
        val desk = device("desk", identity)
        // Watching starts while signed out, so the test checks that a later sign-in is picked up.
        desk.watchAccountSession(scope, desk.controlPlaneUrl())
        assertNull(desk.personalAccount.snapshot.value)
        // signIn has finished by the time it returns: the state is already Active on the next
        // line.
        identity.signIn(null)
        val subject = assertIs<AuthSessionState.Active>(identity.state.value).subject
        // Polls until the account snapshot arrives, because the watcher fills it in the
        // background.
        val snapshot = eventually({ desk.personalAccount.snapshot.value }) { it != null }
        assertEquals(subject, snapshot?.subject)
    }

    @Test
    fun `a brain made on one device reaches a second device that joined by SAS approval, once the account is paid`() = runBlocking {
        identity.signIn(null)
        val desk = device("desk", identity)
        val deskWorkspace = desk.localWorkspace()
        val deskSync = desk.sync(deskWorkspace)
        // Enabling sync on an unpaid account is refused with PLAN_UPGRADE_REQUIRED.
        val refused = assertFailsWith<SyncException> { deskSync.enablePersonalSync.enable("Ada's desk", recoveryAcknowledged = true) }
        assertEquals(SyncErrorCode.PLAN_UPGRADE_REQUIRED, refused.code)

        rig.standIn.markAccountPaid(email)
        // The brain is made before sync is enabled, so it can only reach the laptop through sync.
        val brain = desk.brainRepository(deskWorkspace).createBrain(deskWorkspace, "Research")
        // Order on each device: enable, refresh the gate, start the coordinator, then sync now.
        deskSync.enablePersonalSync.enable("Ada's desk", recoveryAcknowledged = true)
        deskSync.gate.refresh()
        deskSync.coordinator.start()
        deskSync.coordinator.syncNow()

        val laptop = device("laptop", identity)
        val laptopWorkspace = laptop.localWorkspace()
        val laptopSync = laptop.sync(laptopWorkspace)
        // The laptop begins joining and gets the SAS words it would show the user.
        val started = assertIs<JoinPersonalSyncUseCase.Started>(laptopSync.joinPersonalSync.begin("Ada's laptop", recoveryAcknowledged = true))
        // The desk finds the laptop's enrollment as the one listed device that is not itself.
        val enrollment = deskSync.controlClient.listDevices(checkNotNull(deskSync.sessionProvider.accessToken())).devices.single { !it.isSelf }.enrollmentId
        val pending = deskSync.approveDevice.fetchPending(checkNotNull(enrollment))
        // The desk sees the same SAS words, which is what the user compares before approving.
        assertEquals(started.sasWords, pending.sasWords)
        deskSync.approveDevice.approve(pending)
        // The laptop completes only after approval, then starts its sync in the same order as the
        // desk.
        laptopSync.joinPersonalSync.complete()
        laptopSync.gate.refresh()
        laptopSync.coordinator.start()
        laptopSync.coordinator.syncNow()

        val brains = laptop.brainRepository(laptopWorkspace)
        // Polls the laptop's brains until the desk's brain id shows up. runBlocking is needed
        // because the getter is a plain lambda.
        eventually({ runBlocking { brains.observeBrains(laptopWorkspace).first() } }) { list -> list.any { it.id == brain.id } }
        assertEquals("Research", brains.getBrain(brain.id)?.name)
    }
}
