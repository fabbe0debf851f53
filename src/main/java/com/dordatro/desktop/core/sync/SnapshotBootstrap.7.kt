package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.core.sync.dto.SnapshotContentV1
import com.dordatro.desktop.core.sync.dto.SnapshotResourceV1
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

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
    private val privateStreamResolver: PrivateSyncStreamResolver,
    private val peerRefresher: PeerRefreshPort,
    private val afterSourcesPromoted: suspend () -> Unit,
) {
    /**
     * Result of one bootstrap run. It is sealed, so a `when` over it must handle Idle,
     * Bootstrapped and Failed.
     */
    sealed interface Outcome {
        data object Idle : Outcome

        /**
         * Carries only the stream and resource counts, not the data itself.
         */
        data class Bootstrapped(
            val streams: Int,
            val resources: Int,
        ) : Outcome

        /**
         * Failure is returned as a SyncErrorCode value inside the outcome.
         */
        data class Failed(
            val code: SyncErrorCode,
        ) : Outcome
    }

    /**
     * Groups what was prepared for one stream. Manifest blob ids are a set, so duplicate ids
     * collapse to one entry.
     */
    private data class PreparedSnapshot(
        val stream: SyncStream,
        val content: SnapshotContentV1,
        val resources: List<DecodedSnapshotResource>,
        val documentStages: List<RemoteDocumentMaterializer.SnapshotDocumentStage>,
        val manifestBlobIds: Set<String>,
    )

    /**
     * Keeps the wire resource beside its resolved entity type. Payload is nullable, so readers
     * must handle a missing value.
     */
    private data class DecodedSnapshotResource(
        val stream: SyncStream,
        val wire: SnapshotResourceV1,
        val type: SyncEntityType,
        val payload: Any?,
    )

    private object ReservedResource

    // Runs the block under the database write lock on the IO dispatcher.
    private suspend fun <T> withWrite(block: suspend () -> T): T =
        writeLock.withWriteLock {
            // The dispatcher switch sits inside the lock, so all of the block's IO work runs while
            // the lock is held.
            withContext(ioDispatcher) {
                block()
            }
        }

    private companion object {
    }
}
