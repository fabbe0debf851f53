package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher

/** Brings a workspace's local sync state up from the latest snapshot. */
class SnapshotBootstrap(
    private val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val keyManager: KeyManager,
    private val peerDirectory: PeerDeviceDirectory,
    private val materializer: RemoteDocumentMaterializer,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorControlPlaneClient,
    private val clock: Clock,
    private val logger: Logger,
    /** Decides which streams are private. The default resolves with no
     *  current principal. */
    private val privateStreamResolver: PrivateSyncStreamResolver =
        PrivateSyncStreamResolver(database, workspaceId, CurrentPrincipalProvider.None, null),
    /** Refreshes peers; null skips the refresh. */
    private val peerRefresher: PeerRefreshPort? = null,
    /** Invoked after sources have been promoted; a no-op by default. */
    private val afterSourcesPromoted: suspend () -> Unit = {},
) {
    // Each SnapshotBootstrap builds its own AesGcmCodec rather than receiving one through the
    // constructor, so it cannot be replaced from outside.
    private val codec = AesGcmCodec()

    // Declared with a getter, so every access reads database.workspaceSyncQueries again instead of
    // holding one instance for the object's lifetime.
    private val queries: WorkspaceSyncQueries get() = database.workspaceSyncQueries

    // Private, so BOOTSTRAP_DEVICE is visible only inside SnapshotBootstrap and cannot be
    // referenced by other classes.
    private companion object {
        /** Sentinel device id used during bootstrap. */
        const val BOOTSTRAP_DEVICE = "00000000-0000-0000-0000-000000000000"
    }
}
