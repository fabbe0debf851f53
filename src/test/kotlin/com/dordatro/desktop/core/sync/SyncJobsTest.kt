/*
 * Device B's local sync jobs run on a DocumentRig that owns B's workspace database, write lock,
 * file store, extraction and indexers. Device A has its own databases and only records and seals
 * mutations. pullOnB hands A's sealed envelopes to B's InboundSyncApplier with a rising server
 * sequence. The tests then call RemoteDocumentMaterializer, SnapshotBootstrap and
 * DefaultSyncCoordinator directly, one step at a time. Both devices join one space and install the
 * same key at epoch 1 for the rig's brain stream, which is what lets B open A's envelopes.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.data.sync.SqlDelightDeviceIdentityRecords
import com.dordatro.desktop.core.data.sync.SqlDelightKeyManager
import com.dordatro.desktop.core.data.sync.SqlDelightSyncMutationRecorder
import com.dordatro.desktop.core.data.sync.SqlDelightSyncProfileRepository
import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentChunk
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.DocumentVersion
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.DocumentChunkId
import com.dordatro.desktop.core.domain.sync.SyncActivity
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncState
import com.dordatro.desktop.core.ingestion.structure.StructureBuilder
import com.dordatro.desktop.core.ingestion.structure.StructureIdentity
import com.dordatro.desktop.core.sync.dto.CanonicalSyncFormatV2
import java.security.MessageDigest
import com.dordatro.desktop.core.database.MemorySecretStore
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.openGlobal
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.document.RemoteDocumentActivity
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.LocalSyncMutation
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.ingestion.DocumentChunker
import com.dordatro.desktop.core.ingestion.DocumentRig
import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.network.sync.PulledEntryDto
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import io.ktor.client.HttpClient
import java.nio.file.Files
import java.time.Clock
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The local side of the sync jobs on device B, whose document graph is built the way the document
 * components build it; the sync pieces are built the way `buildSyncComponents` builds them.
 * Device A only writes and seals envelopes. Nothing here reaches the control plane: the network
 * side is tested with its stand-in.
 */
class SyncJobsTest {
    private val rig = DocumentRig()
    private val io = Dispatchers.IO
    private val clock = Clock.systemUTC()
    private val http = HttpClient()
    private val space = "5a0e1c2d-3b4f-4a5b-8c6d-7e8f9a0b1c2d"
    /**
     * This test starts no server at this address.
     */
    private val unreachable = "http://127.0.0.1:9"
    /**
     * The brain comes from the rig, so A's mutations target a brain that exists in B's workspace.
     */
    private val brainId = rig.brain()
    private val stream = SyncStream.Brain(brainId)
    private val brainKey = ByteArray(32) { 7 }

    private val aSecrets = MemorySecretStore()
    private val aGlobal = openGlobal(rig.root.resolve("a-global.sqlite"), aSecrets)
    private val aWorkspace = openWorkspace(rig.root.resolve("a-ws.sqlite"), "ws1", aSecrets)
    private val aIdentity = DeviceIdentityStore(aSecrets, SqlDelightDeviceIdentityRecords(aGlobal.database, clock))
    private val aKeys = SqlDelightKeyManager(aWorkspace.database, WorkspaceId("ws1"), aSecrets, logger = QuietLogger)
    private val aRecorder = SqlDelightSyncMutationRecorder(aGlobal.database, aWorkspace.database, WorkspaceId("ws1"), clock)

    private val bSecrets = MemorySecretStore()
    /**
     * B's identity records live in the rig's global database, whereas A's live in A's own global
     * file.
     */
    private val bIdentity = DeviceIdentityStore(bSecrets, SqlDelightDeviceIdentityRecords(rig.global.database, clock))
    private val bKeys = SqlDelightKeyManager(rig.db, rig.workspaceId, bSecrets, logger = QuietLogger)
    private val bSessions = DeviceSessionProvider(KtorSyncClient(http, unreachable, QuietLogger), bIdentity, clock)
    private val bControlPlane = KtorControlPlaneClient(http, unreachable, QuietLogger)
    private val syncTemp = Files.createDirectories(rig.root.resolve("sync-temp"))
    /**
     * Collects every version id passed to onArrived, so a test can confirm that nothing was
     * materialized.
     */
    private val arrived = mutableListOf<DocumentVersionId>()
    private val profiles = SqlDelightSyncProfileRepository(rig.global.database, clock, rig.workspaceId)

    /**
     * A single materializer is shared by the tests and the coordinator. Its BlobDownloader goes
     * through bControlPlane and bSessions at the loopback URL and stages files under syncTemp.
     */
    private val materializer = RemoteDocumentMaterializer(
        rig.db, rig.global.database, "ws1", rig.lock, io, bKeys,
        BlobDownloader(io, bKeys, bSessions, bControlPlane, syncTemp, QuietLogger),
        rig.fileStore, rig.persistence, DocumentChunker(), rig.indexers, syncTemp, clock, QuietLogger,
        RemoteDocumentActivity(), onArrived = { arrived += it },
    )

    /**
     * Before any recording or pulling, both global databases get the workspace row and an enabled
     * participation in the same space. Both key managers then get the same current key for the
     * brain stream.
     */
    init {
        aIdentity.ensureIdentity()
        bIdentity.ensureIdentity()
        for (global in listOf(aGlobal.database, rig.global.database)) {
            global.workspaceQueries.insertWorkspace("ws1", clock.instant(), "PERSONAL", "Personal")
            global.syncProfileQueries.upsertParticipation("ws1", "ENABLED", space, "7c1d2e3f-4a5b-4c6d-8e7f-9a0b1c2d3e4f", "ALLOWED", clock.instant())
        }
        aKeys.installKey(stream, KeyEpoch(1), brainKey, current = true)
        bKeys.installKey(stream, KeyEpoch(1), brainKey, current = true)
    }

    @AfterTest
    fun close() {
        aWorkspace.close()
        aGlobal.close()
        rig.close()
        http.close()
    }

    /**
     * The ids are fixed per test instance, so the document and version mutations recorded within
     * one test refer to each other.
     */
    private val documentId = UUID.randomUUID().toString()
    private val versionId = UUID.randomUUID().toString()

    /**
     * Every mutation goes to the brain stream and is recorded inside a transaction on A's
     * workspace, as the recorder requires.
     */
    private fun recordOnA(type: SyncEntityType, id: String, operation: SyncOperation, payload: ByteArray) =
        aWorkspace.database.transaction {
            aRecorder.recordInCurrentTransaction(LocalSyncMutation(type, id, operation, stream, 1, payload))
        }

    private fun recordDocumentOnA() {
        recordOnA(
            SyncEntityType.DOCUMENT, documentId, SyncOperation.UPSERT,
            DocumentResourceV1(documentId, brainId.value, "notes.md", "text/markdown", "md", versionId, 1_000L).encode(),
        )
    }

    private fun recordVersionOnA() {
        recordOnA(
            SyncEntityType.DOCUMENT_VERSION, versionId, SyncOperation.UPSERT,
            DocumentVersionResourceV1(
                versionId, documentId, "0".repeat(64), 10L, "markdown", 1, 1_000L,
                UUID.randomUUID().toString(), UUID.randomUUID().toString(),
            ).encode(),
        )
    }

    /** Seals A's outbox the way the pusher does and applies it on B as one pulled page. */
    private fun pullOnB() = runBlocking {
        // A new pusher is built on each call. It seals whatever prepareBatch takes from A's outbox
        // at that moment.
        val pusher = OutboxPusher(
            aWorkspace.database, aGlobal.database, "ws1", aWorkspace.writeLock, io, aKeys, aIdentity,
            DeviceSessionProvider(KtorSyncClient(http, unreachable, QuietLogger), aIdentity, clock),
            KtorSyncClient(http, unreachable, QuietLogger), QuietLogger,
        )
        val envelopes = checkNotNull(pusher.prepareBatch()).envelopes
        // Peer lookup returns A's public key only for A's device id.
        val peers = object : PeerDeviceDirectory {
            override fun ed25519PublicKey(deviceId: DeviceId): ByteArray? =
                aIdentity.ensureIdentity().ed25519PublicKey.takeIf { deviceId == aIdentity.ensureIdentity().deviceId }
        }
        val applier = InboundSyncApplier(rig.db, rig.global.database, "ws1", rig.lock, io, bKeys, peers, clock, QuietLogger)
        // serverSeq is an instance field initialised to 0, so sequence numbers keep rising across
        // pulls in one test: the first envelope pulled gets "1", and the next pull continues from
        // there.
        applier.apply(envelopes.map { PulledEntryDto((++serverSeq).toString(), 0L, it) })
    }

    private var serverSeq = 0L

    /**
     * Lists the envelopes B has parked instead of applying, each with its park reason.
     */
    private fun parked() = rig.db.workspaceSyncQueries.selectPendingEnvelopes().executeAsList()

    @Test
    fun `document envelopes wait for their blobs and are applied only in the state that allows it`() = runBlocking {
        // A version pulled before its document has nothing to be materialized under: it stays parked.
        recordVersionOnA()
        pullOnB()
        assertEquals(listOf("BLOB_DEPENDENCY"), parked().map { it.reason })
        // A materialize pass finds nothing it can act on, returns Idle and leaves the version
        // parked.
        assertEquals(RemoteDocumentMaterializer.Outcome.Idle, materializer.materializeOnce())
        assertEquals(1, parked().size)

        // While sync is paused nothing parked is touched.
        recordDocumentOnA()
        pullOnB()
        // The mode changes only after the second pull, so the document envelope is parked next to
        // the version, giving two; the pause then keeps the pass Idle.
        profiles.setMode(SyncMode.PAUSED)
        assertEquals(RemoteDocumentMaterializer.Outcome.Idle, materializer.materializeOnce())
        assertEquals(2, parked().size)

        // Deleted on A before its blobs arrived: the parked envelopes are consumed, nothing is created.
        profiles.setMode(SyncMode.ENABLED)
        // The tombstone carries an empty payload.
        recordOnA(SyncEntityType.DOCUMENT, documentId, SyncOperation.TOMBSTONE, byteArrayOf())
        pullOnB()
        // The pass consumes both parked envelopes. No document row appears, the brain lists no
        // documents and onArrived is never called.
        assertEquals(RemoteDocumentMaterializer.Outcome.Idle, materializer.materializeOnce())
        assertTrue(parked().isEmpty())
        assertEquals(null, rig.db.documentQueries.selectDocumentById(documentId).executeAsOneOrNull())
        assertTrue(rig.documents(brainId).isEmpty() && arrived.isEmpty())
    }

    /** What staging a downloaded snapshot document yields, built from a local file. */
    private suspend fun snapshotStage(name: String, text: String): RemoteDocumentMaterializer.SnapshotDocumentStage {
        // Fresh ids are used, and a real markdown file goes through the rig's extraction, the
        // chunker, StructureBuilder and embedding preparation. The stage therefore carries the
        // same kind of data a downloaded snapshot would.
        val documentId = DocumentId(UUID.randomUUID().toString())
        val versionId = DocumentVersionId(UUID.randomUUID().toString())
        val source = TestFiles.write(rig.root.resolve("staged"), "$name.md", text)
        val canonical = rig.extraction.extract(rig.extraction.extractorFor("md"), source)
        val drafts = DocumentChunker().chunk(canonical)
        val chunks = drafts.map {
            // Each draft becomes a chunk bound to the new document, version and the rig's brain,
            // keeping the draft's index, text, heading path, anchors and character count.
            DocumentChunk(DocumentChunkId.random(), documentId, versionId, brainId, it.chunkIndex, it.text, it.headingPath, it.startAnchor, it.endAnchor, it.characterCount)
        }
        val structure = StructureBuilder.build(canonical, StructureIdentity(brainId, documentId, versionId))
        // This path in the file store is used both as the version's stored path and as the stage's
        // imported path, which the promotion test checks on disk.
        val path = rig.fileStore.sourceRelativePath(documentId, versionId, "md")
        // Lower-case hex of the SHA-256 of the file bytes, two characters per byte, so the 32-byte
        // digest gives 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source)).joinToString("") { "%02x".format(it) }
        // The document starts as Importing. After the committed promotion below, the test expects
        // Ready.
        return RemoteDocumentMaterializer.SnapshotDocumentStage(
            Document(documentId, brainId, "$name.md", "text/markdown", "md", null, DocumentStatus.Importing, clock.instant(), clock.instant()),
            DocumentVersion(versionId, documentId, sha, Files.size(source), path, "markdown", 1, clock.instant(), structureVersion = 2),
            CanonicalSyncFormatV2.fromCanonicalDocument(canonical).canonicalText(), canonical, chunks, structure,
            StructureBuilder.chunkLinks(structure, chunks, drafts), rig.indexers.embedding.prepareChunks(chunks),
            BlobId(UUID.randomUUID().toString()), BlobId(UUID.randomUUID().toString()), source, path, null,
        )
    }

    @Test
    fun `a snapshot promotion cut short is undone, and a committed one survives the next bootstrap`() = runBlocking {
        // Sources copied in, then the run died before its transaction: recovery removes them.
        val lost = snapshotStage("lost", "rocket engine")
        materializer.beginSnapshotPromotion("batch-1", listOf(lost))
        // The promotion reports true for this stage, and recovery then runs with no persisting
        // transaction behind it.
        assertTrue(materializer.promoteSnapshotSource(lost))
        // Recovery removes the imported source and the whole promotion journal directory.
        materializer.recoverSnapshotPromotions()
        assertFalse(rig.fileStore.exists(lost.importedRelativePath))
        assertFalse(Files.exists(materializer.promotionJournalDirectory()))

        // Committed, then the run died before clearing its journal: the next bootstrap keeps it.
        val kept = snapshotStage("kept", "apple orchard harvest")
        materializer.beginSnapshotPromotion("batch-2", listOf(kept))
        materializer.promoteSnapshotSource(kept)
        // The stage is persisted and the cursor moved to 40 in one workspace transaction under the
        // rig's write lock, so both commit together. The journal for batch-2 is not cleared here.
        rig.lock.withWriteLock {
            rig.db.transaction {
                materializer.persistSnapshotStageInCurrentTransaction(kept)
                rig.db.workspaceSyncQueries.upsertCursor(40L)
            }
        }
        // The bootstrap shares the materializer, so its replay at the start of bootstrapOnce sees
        // the journal left by batch-2.
        val bootstrap = SnapshotBootstrap(
            rig.db, rig.global.database, "ws1", rig.lock, io, bKeys,
            ControlPlanePeerDirectory(bControlPlane, bSessions), materializer, bSessions, bControlPlane, clock, QuietLogger,
            PrivateSyncStreamResolver(rig.db, "ws1", CurrentPrincipalProvider.None),
        )
        // The cursor stands past the snapshot, so nothing is fetched after the replay.
        assertEquals(SnapshotBootstrap.Outcome.Idle, bootstrap.bootstrapOnce())
        // The committed source stays and the journal is gone. Exactly one document, from batch-2,
        // is listed as Ready, because batch-1 was never persisted.
        assertTrue(rig.fileStore.exists(kept.importedRelativePath))
        assertFalse(Files.exists(materializer.promotionJournalDirectory()))
        assertEquals(listOf(DocumentStatus.Ready), rig.documents(brainId).map { it.status })
    }

    @Test
    fun `pause stops the worker and resume runs a cycle at once`() = runBlocking {
        // SyncModeGate reads the mode from the global database. Each profiles.setMode below is
        // followed by gate.refresh before the coordinator is started or asked to sync.
        val gate = SyncModeGate(rig.global.database, "ws1")
        val applier = InboundSyncApplier(rig.db, rig.global.database, "ws1", rig.lock, io, bKeys, ControlPlanePeerDirectory(bControlPlane, bSessions), clock, QuietLogger)
        val syncClient = KtorSyncClient(http, unreachable, QuietLogger)
        // The real pusher, puller and applier run on B's databases, together with the shared
        // materializer.
        val work = DefaultSyncWork(
            OutboxPusher(rig.db, rig.global.database, "ws1", rig.lock, io, bKeys, bIdentity, bSessions, syncClient, QuietLogger),
            SyncPuller(rig.db, rig.global.database, "ws1", io, bSessions, syncClient, applier, QuietLogger),
            applier,
            materializer = materializer,
        )
        // The account is signed out, so every cycle stops at the preflight, before the network.
        val signedOut = object : SyncPreflight {
            override suspend fun check() = SyncErrorCode.ACCOUNT_SIGNED_OUT
        }
        // The coordinator receives this runBlocking scope, and the test stops it before the block
        // ends.
        val coordinator = DefaultSyncCoordinator(rig.db, "ws1", rig.lock, io, this, gate, work, QuietLogger, preflight = signedOut)
        coordinator.start()
        // Once syncNow returns, the state already holds the preflight's code as the last error.
        coordinator.syncNow()
        assertEquals(SyncErrorCode.ACCOUNT_SIGNED_OUT, coordinator.observeState().value.lastError)

        profiles.setMode(SyncMode.PAUSED)
        gate.refresh()
        coordinator.stop()
        // Restarting while paused yields PAUSED with activity OFF, so no cycle runs on start in
        // this mode.
        coordinator.start()
        assertEquals(SyncState(SyncMode.PAUSED, SyncActivity.OFF), coordinator.observeState().value)

        profiles.setMode(SyncMode.ENABLED)
        gate.refresh()
        // start is called again without a stop in between. The next syncNow still ends at the
        // preflight, which the state shows as NEEDS_ATTENTION.
        coordinator.start()
        coordinator.syncNow()
        assertEquals(SyncActivity.NEEDS_ATTENTION, coordinator.observeState().value.activity)
        coordinator.stop()
    }

    @Test
    fun `a parked document whose payload does not decode is skipped and the pass still ends`() = runBlocking {
        // Parked like any document upsert before its blobs arrive; its payload lacks every field.
        recordOnA(SyncEntityType.DOCUMENT, documentId, SyncOperation.UPSERT, "{}".encodeToByteArray())
        pullOnB()
        assertEquals(listOf("BLOB_DEPENDENCY"), parked().map { it.reason })
        // The undecodable document is skipped rather than failing the pass, which returns Idle
        // with the envelope still parked.
        assertEquals(RemoteDocumentMaterializer.Outcome.Idle, materializer.materializeOnce())
        assertEquals(1, parked().size)
    }
}
