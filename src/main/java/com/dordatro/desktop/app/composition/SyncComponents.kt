package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.data.sync.SqlDelightConflictReviewStore
import com.dordatro.desktop.core.data.sync.SqlDelightSyncProfileRepository
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.sync.ApproveDeviceUseCase
import com.dordatro.desktop.core.sync.ControlPlanePeerDirectory
import com.dordatro.desktop.core.sync.EnablePersonalSyncUseCase
import com.dordatro.desktop.core.sync.JoinPersonalSyncUseCase
import com.dordatro.desktop.core.sync.RepairSyncUseCase
import com.dordatro.desktop.core.sync.RevokeDeviceUseCase
import com.dordatro.desktop.core.sync.SecurityHistoryService
import com.dordatro.desktop.core.sync.SnapshotBootstrap
import com.dordatro.desktop.core.sync.SnapshotService
import com.dordatro.desktop.core.sync.StartSyncOverUseCase
import com.dordatro.desktop.core.sync.SyncCoordinator
import com.dordatro.desktop.core.sync.SyncModeGate

import io.ktor.client.HttpClient

/** Holds the sync services; closing it closes the [httpClient]. */
internal class SyncComponents(
    val gate: SyncModeGate,
    val profileRepository: SqlDelightSyncProfileRepository,
    val coordinator: SyncCoordinator,
    val peerDirectory: ControlPlanePeerDirectory,
    val enablePersonalSync: EnablePersonalSyncUseCase,
    val joinPersonalSync: JoinPersonalSyncUseCase,
    val approveDevice: ApproveDeviceUseCase,
    val revokeDevice: RevokeDeviceUseCase,
    val snapshotService: SnapshotService,
    val bootstrap: SnapshotBootstrap,
    val controlClient: KtorControlPlaneClient,
    val sessionProvider: DeviceSessionProvider,
    val deviceAccess: PersonalDeviceAccess,
    val securityHistory: SecurityHistoryService,
    val conflictReview: SqlDelightConflictReviewStore,
    val repairSync: RepairSyncUseCase,
    val startSyncOver: StartSyncOverUseCase,
    private val httpClient: HttpClient,
) : AutoCloseable {
    /**
     * Only the HTTP client is released. The gate, repositories, coordinator, stores and use cases
     * held here are not closed by this call. Because httpClient is private, holders can release it
     * only through this method.
     */
    override fun close() = httpClient.close()
}
