/*
 * Encrypts and uploads one snapshot per sync stream, then registers each with the control plane
 * through a signed descriptor. publishAll checks preconditions (sync enabled, a sync space, a
 * device identity, no pending envelopes) and reads one cursor value used as baseServerSeq for
 * every stream. For each stream, publishStream serializes its state, encrypts it under the
 * stream's current key epoch, and pushes the ciphertext through reserve, upload, commit. It then
 * signs a descriptor covering the ciphertext hash and the referenced-blob manifest and publishes
 * it. Results are reported as an Outcome rather than thrown, but only for SyncException.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.BlobReferenceManifestV1
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.SnapshotDescriptorV1
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.wireStreamId
import com.dordatro.desktop.core.domain.sync.kind
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.BlobCommitRequestDto
import com.dordatro.desktop.core.network.sync.BlobReserveRequestDto
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SnapshotPublishRequestDto
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.core.sync.dto.SnapshotContentV1
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.security.MessageDigest
import java.util.Base64

/**
 * The privateStreamResolver default uses CurrentPrincipalProvider.None; callers that need a
 * different principal must pass their own resolver.
 */
public class SnapshotService(
    private val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val ioDispatcher: CoroutineDispatcher,
    private val keyManager: KeyManager,
    private val identityStore: DeviceIdentityStore,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorControlPlaneClient,
    private val logger: Logger,
    private val privateStreamResolver: PrivateSyncStreamResolver =
        PrivateSyncStreamResolver(database, workspaceId, CurrentPrincipalProvider.None),
) {
    /**
     * Produces the resources and referenced blob ids that go into each snapshot.
     */
    private val serializer = CanonicalStateSerializer(database, logger)
    private val codec = AesGcmCodec()
    /**
     * URL-safe, unpadded Base64, so a 32-byte SHA-256 digest becomes 43 characters.
     */
    private val base64 = Base64.getUrlEncoder().withoutPadding()
    /**
     * A getter, so each access reads database.workspaceSyncQueries again.
     */
    private val queries: WorkspaceSyncQueries get() = database.workspaceSyncQueries

    /** Publishes a snapshot per brain stream (and the private stream) at the current echo sequence. */
    public suspend fun publishAll(): Outcome {
        // A missing profile stays null here, and every check below then skips publishing.
        val profile = withContext(ioDispatcher) { globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull() }
        if (SyncMode.fromStorage(profile?.mode) != SyncMode.ENABLED) return Outcome.Skipped("sync not enabled")
        val spaceId = profile?.sync_space_id ?: return Outcome.Skipped("no sync space")
        val identity = identityStore.current() ?: return Outcome.Skipped("no device identity")
        val pending = withContext(ioDispatcher) { queries.selectPendingEnvelopes().executeAsList() }
        // Returns early if any envelope is still pending, so a snapshot is never built from partly
        // applied state.
        if (pending.isNotEmpty()) return Outcome.Skipped("pending envelopes: authority requires a fully applied device")
        // With no stored cursor the snapshot is based at sequence 0; every stream in this run
        // shares this one value.
        val baseServerSeq = withContext(ioDispatcher) { queries.selectCursor().executeAsOneOrNull() ?: 0L }
        var published = 0
        try {
            // The private stream goes first in the list, ahead of the brain streams in query
            // order.
            val private = withContext(ioDispatcher) { privateStreamResolver.resolve() }
            val streams = withContext(ioDispatcher) {
                val brains = database.brainQueries.selectBrainsForWorkspace().executeAsList()
                    .map { SyncStream.Brain(BrainId(it.id)) }
                listOf(private) + brains
            }
            for (stream in streams) {
                // Only streams that actually published count; empty streams return false and are
                // left out.
                if (publishStream(stream, SyncSpaceId(spaceId), DeviceId(identity.deviceId.value), baseServerSeq)) published++
            }
        } catch (e: SyncException) {
            logger.warn("snapshot_publish_failed", "code" to e.code.name)
            return Outcome.Failed(e.code)
        }
        logger.info("snapshots_published", "streams" to published, "baseServerSeq" to baseServerSeq)
        return Outcome.Published(published)
    }

    /** One encrypted snapshot per stream. */
    private suspend fun publishStream(
        stream: SyncStream,
        spaceId: SyncSpaceId,
        deviceId: DeviceId,
        baseServerSeq: Long,
    ): Boolean {
        // Serialization runs in one transaction, so all resources for a stream come from a
        // consistent read.
        val serialized = withContext(ioDispatcher) { database.transactionWithResult { serializer.serializeStream(stream) } }
        // A stream with no resources uploads nothing and publishes no descriptor.
        if (serialized.resources.isEmpty()) return false
        // A missing key epoch aborts the whole publishAll run through the catch at 76, not just
        // this stream.
        val epoch = keyManager.currentEpoch(stream)
            ?: throw SyncException(SyncErrorCode.KEY_WRAP_MISSING, "no current key for snapshot stream")
        val blobId = BlobId.random()
        // The AAD binds the ciphertext to this blob id, stream, epoch and SNAPSHOT role, so the
        // same blobId must be the one reserved at 102.
        val aad = ProtocolV1Transcripts.blobAad(blobId, stream, epoch, ContentRole.SNAPSHOT, 1)
        val content = SnapshotContentV1(1, serialized.resources)
        val ciphertext = codec.encrypt(keyManager.keyFor(stream, epoch), content.encode(), aad)
        // The hash covers the ciphertext, not the plaintext; the same bytes are sent on upload,
        // commit and in the descriptor.
        val sha = MessageDigest.getInstance("SHA-256").digest(ciphertext)

        // One token is fetched and reused for all five calls to the control plane for this stream.
        val token = sessionProvider.accessToken()
        // The calls run in order: reserve the id, get an upload URL, put the bytes with their
        // hash, then commit with hash and byte size.
        client.reserveBlob(token, BlobReserveRequestDto(blobId.value, stream.kind.name, stream.wireStreamId, epoch.value.toString(), "SNAPSHOT"))
        val intent = client.blobUploadUrl(token, blobId.value)
        client.putObject(token, intent.url, ciphertext, base64.encodeToString(sha))
        client.commitBlob(token, blobId.value, BlobCommitRequestDto(base64.encodeToString(sha), ciphertext.size.toString()))

        val manifest = BlobReferenceManifestV1(spaceId.value, stream, baseServerSeq, serialized.referencedBlobIds)
        // The descriptor stores only the manifest's hash; the request carries the blob ids
        // themselves at 136.
        val manifestSha = MessageDigest.getInstance("SHA-256").digest(ProtocolV1Transcripts.blobManifest(manifest))
        val descriptor = SnapshotDescriptorV1(
            syncSpaceId = spaceId,
            stream = stream,
            baseServerSeq = baseServerSeq,
            resourceCount = serialized.resources.size.toLong(),
            snapshotBlobId = blobId,
            keyEpoch = epoch,
            ciphertextSha256 = sha,
            ciphertextSize = ciphertext.size.toLong(),
            manifestSha256 = manifestSha,
            publisherDeviceId = deviceId,
            supportedEntityTypes = SUPPORTED_TYPES,
        )
        // The signature covers the transcript of the typed descriptor, so every field in the
        // request must match it.
        val signature = identityStore.sign(ProtocolV1Transcripts.snapshotDescriptor(descriptor))
        client.publishSnapshot(
            token,
            SnapshotPublishRequestDto(
                streamKind = stream.kind.name,
                streamId = stream.wireStreamId,
                baseServerSeq = baseServerSeq.toString(),
                resourceCount = serialized.resources.size.toString(),
                snapshotBlobId = blobId.value,
                keyEpoch = epoch.value.toString(),
                ciphertextSha256 = base64.encodeToString(sha),
                ciphertextSize = ciphertext.size.toString(),
                manifestSha256 = base64.encodeToString(manifestSha),
                manifestBlobIds = serialized.referencedBlobIds.map { it.value }.sorted(),
                supportedEntityTypes = SUPPORTED_TYPES.map { it.code }.sorted(),
                signature = base64.encodeToString(signature),
            ),
        )
        return true
    }

    /**
     * Skipped carries a readable reason; Failed carries only the error code taken from the
     * SyncException.
     */
    public sealed interface Outcome {
        public data class Published(val streams: Int) : Outcome
        public data class Skipped(val reason: String) : Outcome
        public data class Failed(val code: SyncErrorCode) : Outcome
    }

    private companion object {
        /** Entity types advertised as supported in every snapshot descriptor and publish request. */
        val SUPPORTED_TYPES: Set<SyncEntityType> =
            setOf(
                SyncEntityType.BRAIN,
                SyncEntityType.DOCUMENT,
                SyncEntityType.DOCUMENT_VERSION,
                SyncEntityType.CHAT_THREAD,
                SyncEntityType.CHAT_TURN,
                SyncEntityType.CHAT_MESSAGE,
                SyncEntityType.PII_DICTIONARY_ENTRY,
            )
    }
}
