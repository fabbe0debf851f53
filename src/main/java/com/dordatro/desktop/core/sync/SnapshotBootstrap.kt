/*
 * Bootstraps a workspace's local sync state from server snapshots when sync is enabled and no
 * cursor has been stored yet. bootstrapOnce lists the snapshot descriptors and maps each to a
 * stream. prepareSnapshot then handles each one: verifyDescriptor checks the signed descriptor,
 * verifyCiphertext checks the downloaded blob, the blob is decrypted, decodeResource decodes its
 * resources, and document versions are staged with the materializer. Under the write lock,
 * preflightPreparedSnapshots checks the prepared snapshots against each other and against the
 * local database, sources are promoted, and one transaction applies every resource and stores the
 * cursor. Staged documents are cleaned up on every path, and promoted sources are rolled back when
 * that transaction does not commit.
 */
package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.Ed25519
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.BlobReferenceManifestV1
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.SnapshotDescriptorV1
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.wireStreamId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.core.network.sync.SnapshotDescriptorDto
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.core.sync.dto.BrainResourceV1
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV1
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV2
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV1
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV2
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV1
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV2
import com.dordatro.desktop.core.sync.dto.ClarificationChoiceV2
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.core.sync.dto.PiiDictionaryEntryResourceV1
import com.dordatro.desktop.core.sync.dto.SUPPORTED_CHAT_RESOURCE_VERSIONS
import com.dordatro.desktop.core.sync.dto.SUPPORTED_SCOPE_KINDS
import com.dordatro.desktop.core.sync.dto.SnapshotContentV1
import com.dordatro.desktop.core.sync.dto.SnapshotResourceV1
import com.dordatro.desktop.core.sync.dto.SourceManifestEntryV2
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import com.dordatro.desktop.database.workspace.WorkspaceSyncQueries
import java.security.MessageDigest
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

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
        PrivateSyncStreamResolver(database, workspaceId, CurrentPrincipalProvider.None),
    /** Refreshes peers; null skips the refresh. */
    private val peerRefresher: PeerRefreshPort? = null,
    /** Invoked after sources have been promoted; a no-op by default. */
    private val afterSourcesPromoted: suspend () -> Unit = {},
) {
    // One codec instance serves every snapshot decryption in this bootstrap.
    private val codec = AesGcmCodec()

    // A getter, so each use reads the query object from the database again rather than caching it.
    private val queries: WorkspaceSyncQueries get() = database.workspaceSyncQueries


    // Returns Idle when sync is not ENABLED, when no sync space id is stored, when a cursor above
    // zero already exists, or when the server lists no snapshots. Returns Failed with a code for
    // any other error except cancellation, which is rethrown. Otherwise returns Bootstrapped with
    // the number of streams and resources applied.
    suspend fun bootstrapOnce(): Outcome {
        val profile =
            withContext(ioDispatcher) {
                globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
            }
        // Any stored mode other than ENABLED, including the case where no profile row exists, ends
        // the attempt as Idle before any recovery or network work.
        if (SyncMode.fromStorage(profile?.mode) != SyncMode.ENABLED) return Outcome.Idle
        val spaceId = profile?.sync_space_id ?: return Outcome.Idle
        try {
            // Recovery runs before the cursor check, so a promotion interrupted in an earlier run
            // is handled even when this workspace is already bootstrapped. A SyncException keeps
            // its own code. Any other non-cancellation failure is reported as UNKNOWN.
            materializer.recoverSnapshotPromotions()
        } catch (exception: SyncException) {
            logger.warn("bootstrap_failed", "code" to exception.code.name)
            return Outcome.Failed(exception.code)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            logger.warn("bootstrap_failed", "code" to "UNKNOWN")
            return Outcome.Failed(SyncErrorCode.UNKNOWN)
        }
        // A missing cursor row counts as 0, and only 0 lets the bootstrap proceed.
        val cursor = withContext(ioDispatcher) { queries.selectCursor().executeAsOneOrNull() ?: 0L }
        if (cursor > 0L) return Outcome.Idle
        return try {
            // One batch id ties together every staged document, beginSnapshotPromotion and
            // completeSnapshotPromotion, across all streams of this attempt.
            val batchId = UUID.randomUUID().toString()
            // Peers are refreshed before any descriptor is checked, so verifyDescriptor sees the
            // current device directory. With no refresher, the existing directory is used as is.
            peerRefresher?.refresh()
            // The caller's own private stream. decodeStream rejects any private descriptor that
            // differs from it, and the sort below puts it first.
            val privateStream = withContext(ioDispatcher) { privateStreamResolver.resolve() }
            val response = client.listSnapshots(sessionProvider.accessToken())
            // This return leaves bootstrapOnce directly with Idle, skipping the catch mapping
            // below.
            if (response.snapshots.isEmpty()) return Outcome.Idle
            // decodeStream can throw here, before anything is downloaded or staged.
            val decoded = response.snapshots.map { it to decodeStream(it, privateStream) }
            // Two descriptors for the same stream fail as IllegalArgumentException, which the
            // outer catch reports as ENVELOPE_INVALID. The same holds for a repeated snapshot blob
            // id on the next check.
            require(decoded.map { it.second }.distinct().size == decoded.size) { "duplicate snapshot stream" }
            require(
                response.snapshots
                    .map { it.snapshotBlobId }
                    .distinct()
                    .size == response.snapshots.size,
            ) { "duplicate snapshot blob" }
            // Sorting by the boolean puts false, the private stream, before true. Because sortedBy
            // is stable, Brain streams keep the server's order. For example, [Brain A,
            // AccountPrivate, Brain B] becomes [AccountPrivate, Brain A, Brain B].
            val ordered = decoded.sortedBy { (_, stream) -> stream != privateStream }
            val prepared = mutableListOf<PreparedSnapshot>()
            // A snapshot that fails partway cleans up its own stages inside prepareSnapshot. This
            // catch cleans up the stages of the snapshots that were already prepared, then
            // rethrows to the outer mapping.
            try {
                ordered.forEach { (dto, stream) ->
                    prepared += prepareSnapshot(SyncSpaceId(spaceId), dto, stream, batchId)
                }
            } catch (exception: Exception) {
                prepared.flatMap { it.documentStages }.forEach { materializer.cleanSnapshotStage(it) }
                throw exception
            }
            val stages = prepared.flatMap { it.documentStages }
            // cursorBase becomes the smallest baseServerSeq over all streams. For bases 40, 25 and
            // 31 it is 25. The list cannot be empty here because an empty response returned Idle
            // above.
            var cursorBase = ordered.first().first.baseServerSeq.toLong()
            ordered.drop(1).forEach { (dto, _) ->
                if (cursorBase > dto.baseServerSeq.toLong()) cursorBase = dto.baseServerSeq.toLong()
            }
            // Only sources that promoteSnapshotSource reports as promoted are listed here, so a
            // rollback touches only those.
            val promoted = mutableListOf<RemoteDocumentMaterializer.SnapshotDocumentStage>()
            // Set only after the transaction has returned. If completeSnapshotPromotion then
            // throws, no rollback is attempted, because the database already holds the new state.
            var committed = false
            // Staged documents are cleaned up whether or not the promotion succeeded.
            try {
                try {
                    // Preflight, promotion, the hook and the transaction all run under the single
                    // write lock, so the local rows checked by preflight cannot change before the
                    // transaction writes.
                    withWrite {
                        // Every cross-stream and local-collision check runs before
                        // beginSnapshotPromotion, so a rejected snapshot leaves no promotion batch
                        // open.
                        preflightPreparedSnapshots(prepared)
                        // The batch is registered before any source moves, which lets
                        // recoverSnapshotPromotions find it if the process stops mid-promotion.
                        materializer.beginSnapshotPromotion(batchId, stages)
                        stages.forEach { stage ->
                            if (materializer.promoteSnapshotSource(stage)) promoted += stage
                        }
                        // An exception from this hook happens before the transaction, so committed
                        // stays false and the promoted sources are rolled back.
                        afterSourcesPromoted()
                        // Brains from every stream are written first, so PII entries, threads and
                        // turns from any stream can find their Brain rows when applied in the
                        // second pass.
                        database.transaction {
                            // Brain resources are applied before all other resources.
                            prepared.forEach { snapshot ->
                                snapshot.resources
                                    .filter { it.type == SyncEntityType.BRAIN }
                                    .forEach(::applyResource)
                            }
                            // Each snapshot's document stages are persisted right after that
                            // snapshot's non-Brain resources, inside the same transaction.
                            prepared.forEach { snapshot ->
                                snapshot.resources
                                    .filterNot { it.type == SyncEntityType.BRAIN }
                                    .forEach(::applyResource)
                                snapshot.documentStages.forEach(materializer::persistSnapshotStageInCurrentTransaction)
                            }
                            // The cursor is written in the same transaction as the resources, so a
                            // non-zero cursor exists only when the whole snapshot set was applied.
                            queries.upsertCursor(cursorBase)
                        }
                        committed = true
                    }
                    // Runs after the lock is released and only after a successful commit.
                    materializer.completeSnapshotPromotion(batchId)
                } catch (exception: Exception) {
                    if (!committed) {
                        // The promotion is completed only when every promoted source rolled back.
                        val rolledBack = promoted.asReversed().all { materializer.rollbackSnapshotSource(it) }
                        if (rolledBack) materializer.completeSnapshotPromotion(batchId)
                    }
                    throw exception
                }
            } finally {
                // Runs on success too. Stages are temporary once promotion and the transaction are
                // done.
                stages.forEach { materializer.cleanSnapshotStage(it) }
            }
            // Counts every resource in the decoded content, tombstones included.
            val resources = prepared.sumOf { it.content.resources.size }
            logger.info("bootstrap_applied", "streams" to ordered.size, "cursorBase" to cursorBase)
            Outcome.Bootstrapped(ordered.size, resources)
        } catch (exception: SyncException) {
            logger.warn("bootstrap_failed", "code" to exception.code.name)
            Outcome.Failed(exception.code)
        } catch (_: IllegalArgumentException) {
            logger.warn("bootstrap_failed", "code" to "ENVELOPE_INVALID")
            Outcome.Failed(SyncErrorCode.ENVELOPE_INVALID)
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            // Any other non-cancellation failure, such as a network or decode error, is also
            // reported as ENVELOPE_INVALID rather than UNKNOWN.
            logger.warn("bootstrap_failed", "code" to "ENVELOPE_INVALID")
            Outcome.Failed(SyncErrorCode.ENVELOPE_INVALID)
        }
    }

    // Verifies, downloads, decrypts, decodes and stages one snapshot. It returns its resources and
    // staged documents for the caller to promote and clean up. It owns the cleanup of its own
    // stages only while it has not yet returned.
    private suspend fun prepareSnapshot(
        spaceId: SyncSpaceId,
        dto: SnapshotDescriptorDto,
        stream: SyncStream,
        batchId: String,
    ): PreparedSnapshot {
        // Versions above 1 are rejected before the signature is checked or the blob is downloaded.
        if (dto.protocolVersion > 1 || dto.snapshotVersion > 1) {
            throw SyncException(SyncErrorCode.PROTOCOL_TOO_NEW, "snapshot requires a newer client (Update required)")
        }
        // The descriptor signature is verified before any download, so the blob id, size and
        // hashes used below come from a signed descriptor.
        verifyDescriptor(spaceId, stream, dto)
        val keyEpoch = KeyEpoch(dto.keyEpoch.toLong())
        // A fresh access token is requested for each snapshot download.
        val session = sessionProvider.accessToken()
        val ticket = client.blobDownloadUrl(session, dto.snapshotBlobId)
        val ciphertext = client.getObject(session, ticket.url)
        // Size and SHA-256 are checked against the signed descriptor before decryption is tried.
        verifyCiphertext(dto, ciphertext)
        // The additional authenticated data binds the blob id, stream, key epoch, the SNAPSHOT
        // role and the literal 1. Decryption therefore fails for a valid ciphertext presented
        // under a different blob, stream or epoch.
        val aad = ProtocolV1Transcripts.blobAad(
            BlobId(dto.snapshotBlobId),
            stream,
            keyEpoch,
            ContentRole.SNAPSHOT,
            1,
        )
        // A SyncException from keyFor or the codec passes through with its own code. Any other
        // failure becomes DECRYPT_FAILED.
        val plaintext = try {
            codec.decrypt(keyManager.keyFor(stream, keyEpoch), ciphertext, aad)
        } catch (error: SyncException) {
            throw error
        } catch (error: Exception) {
            throw SyncException(SyncErrorCode.DECRYPT_FAILED, "snapshot failed authenticated decryption", error)
        }
        val content = SnapshotContentV1.decode(plaintext)
        // A content version above 1 is reported as PROTOCOL_TOO_NEW. A version below 1 fails the
        // next require and ends as ENVELOPE_INVALID.
        if (content.formatVersion > 1) {
            throw SyncException(SyncErrorCode.PROTOCOL_TOO_NEW, "snapshot content requires a newer client")
        }
        require(content.formatVersion == 1) { "invalid snapshot content version" }
        // The decrypted resource count must equal the signed resourceCount from the descriptor.
        require(dto.resourceCount.toLong() == content.resources.size.toLong()) { "snapshot resource count mismatch" }
        // The pair (entityType, entityId) must be unique within one snapshot. Cross-stream
        // uniqueness is checked later in preflight.
        require(content.resources.map { it.entityType to it.entityId }.distinct().size == content.resources.size) {
            "snapshot contains duplicate resources"
        }
        content.resources.forEach { requireCanonicalUuid(it.entityId, "snapshot entity") }
        val resources = content.resources.map { decodeResource(stream, it) }
        // Only upserted documents and versions are collected. Tombstones have null payloads and
        // are skipped, so they stage nothing.
        val documents = linkedMapOf<String, DocumentResourceV1>()
        val versions = mutableListOf<DocumentVersionResourceV1>()
        resources.forEach { resource ->
            when (resource.type) {
                SyncEntityType.DOCUMENT -> if (resource.payload != null) {
                    val document = resource.payload as DocumentResourceV1
                    documents[document.documentId] = document
                }
                SyncEntityType.DOCUMENT_VERSION -> if (resource.payload != null) {
                    versions += resource.payload as DocumentVersionResourceV1
                }
                else -> Unit
            }
        }
        val staged = mutableListOf<RemoteDocumentMaterializer.SnapshotDocumentStage>()
        try {
            // Each upserted version needs its document upserted in the same snapshot. A version
            // alone is ENVELOPE_INVALID. A document without a version here stages nothing.
            versions.forEach { version ->
                val document = documents[version.documentId] ?: throw SyncException(
                    SyncErrorCode.ENVELOPE_INVALID,
                    "snapshot version lacks document metadata",
                )
                staged += materializer.stageSnapshotDocument(document, version, batchId)
            }
        } catch (error: Exception) {
            // Undo the documents staged before the failure.
            staged.forEach { materializer.cleanSnapshotStage(it) }
            throw error
        }
        // The descriptor's manifest blob ids are kept as a set, so preflight can compare them with
        // the blob ids of the staged documents.
        return PreparedSnapshot(stream, content, resources, staged, dto.manifestBlobIds.toSet())
    }

    // Stands in for entity types whose payload is reserved and not decoded.
    private object ReservedResource

    // Validates one wire resource against its stream and decodes its payload. The result has a
    // null payload for a tombstone and the decoded object otherwise. The Brain casts below are
    // safe because the routing check admits Document and Brain payloads only on Brain streams.
    private fun decodeResource(stream: SyncStream, resource: SnapshotResourceV1): DecodedSnapshotResource {
        // An unknown type code means the snapshot was written by a newer protocol, so it fails as
        // PROTOCOL_TOO_NEW rather than ENVELOPE_INVALID.
        val entityType = SyncEntityType.fromCode(resource.entityType)
            ?: throw SyncException(SyncErrorCode.PROTOCOL_TOO_NEW, "unknown snapshot entity type (Update required)")
        // Routing rule: document, Brain and PII types must come from a Brain stream, and chat
        // types from a private stream. MESSAGE_CITATION fails on every stream.
        require(
            when (entityType) {
                SyncEntityType.DOCUMENT, SyncEntityType.DOCUMENT_VERSION,
                SyncEntityType.BRAIN, SyncEntityType.PII_DICTIONARY_ENTRY, SyncEntityType.PII_SPAN_SET ->
                    stream is SyncStream.Brain
                SyncEntityType.CHAT_THREAD, SyncEntityType.CHAT_TURN, SyncEntityType.CHAT_MESSAGE ->
                    stream is SyncStream.AccountPrivate || stream is SyncStream.MemberPrivate
                SyncEntityType.MESSAGE_CITATION -> false
            },
        ) { "snapshot routing invariant violated" }
        // Chat types accept any version in SUPPORTED_CHAT_RESOURCE_VERSIONS. All other types
        // accept only version 1.
        require(versionSupported(entityType, resource.resourceVersion)) {
            "unsupported snapshot resource version"
        }
        require(
            resource.operation == SyncOperation.UPSERT.code ||
                resource.operation == SyncOperation.TOMBSTONE.code,
        ) { "invalid snapshot resource operation" }
        // A tombstone must carry a blank payload and is returned with a null payload, which
        // applyResource treats as the tombstone marker.
        if (resource.operation == SyncOperation.TOMBSTONE.code) {
            require(resource.payload.isBlank()) { "snapshot tombstone carries a payload" }
            return DecodedSnapshotResource(stream, resource, entityType, null)
        }
        // Malformed URL-safe Base64 throws IllegalArgumentException, which ends the bootstrap as
        // ENVELOPE_INVALID.
        val payloadBytes = Base64.getUrlDecoder().decode(resource.payload)
        val decoded = when (entityType) {
            SyncEntityType.DOCUMENT -> DocumentResourceV1.decode(payloadBytes)
            SyncEntityType.DOCUMENT_VERSION -> DocumentVersionResourceV1.decode(payloadBytes)
            SyncEntityType.BRAIN -> BrainResourceV1.decode(payloadBytes)
            SyncEntityType.PII_DICTIONARY_ENTRY -> PiiDictionaryEntryResourceV1.decode(payloadBytes)
            SyncEntityType.PII_SPAN_SET -> ReservedResource
            SyncEntityType.CHAT_THREAD -> decodeThread(resource.resourceVersion, payloadBytes)
            SyncEntityType.CHAT_TURN -> decodeTurn(resource.resourceVersion, payloadBytes)
            SyncEntityType.CHAT_MESSAGE -> decodeMessage(resource.resourceVersion, payloadBytes)
            SyncEntityType.MESSAGE_CITATION -> error("citations travel inside messages")
        }
        // The id inside the payload must equal the wire entityId, so a payload cannot be replayed
        // under another id. V1 chat payloads have already been upgraded to V2 and are matched by
        // the V2 branches.
        val decodedId = when (decoded) {
            is BrainResourceV1 -> decoded.brainId
            is DocumentResourceV1 -> decoded.documentId
            is DocumentVersionResourceV1 -> decoded.versionId
            is PiiDictionaryEntryResourceV1 -> decoded.entryId
            is ChatThreadResourceV2 -> decoded.threadId
            is ChatTurnResourceV2 -> decoded.turnId
            is ChatMessageResourceV2 -> decoded.messageId
            // PII span sets are not decoded, so the wire id is used and the comparison below
            // always passes for them.
            ReservedResource -> resource.entityId
            else -> error("unsupported snapshot resource")
        }
        require(decodedId == resource.entityId) { "snapshot entity id does not match payload" }
        if (decoded is BrainResourceV1) {
            // A Brain resource must describe the Brain its stream is named after.
            require(decoded.brainId == (stream as SyncStream.Brain).brainId.value) {
                "snapshot Brain identity does not match stream"
            }
        }
        if (decoded is DocumentResourceV1) {
            // A document must belong to the Brain of the stream that carried it.
            require(decoded.brainId == (stream as SyncStream.Brain).brainId.value) {
                "snapshot document belongs to another Brain stream"
            }
        }
        return DecodedSnapshotResource(stream, resource, entityType, decoded)
    }

    /** Private streams named by the descriptor must be the caller's own private stream. */
    private fun decodeStream(dto: SnapshotDescriptorDto, privateStream: SyncStream): SyncStream {
        // Each stream kind has its own id rule. Any other kind is an invalid stream.
        val stream = when (dto.streamKind) {
            "ACCOUNT_PRIVATE" -> {
                // An account-private descriptor must carry exactly the all-zero UUID string as its
                // stream id.
                if (dto.streamId != "00000000-0000-0000-0000-000000000000") {
                    invalidSnapshotStream()
                }
                SyncStream.AccountPrivate
            }
            "MEMBER_PRIVATE" -> {
                // Member-private and Brain ids must be non-blank, non-zero canonical UUIDs.
                if (dto.streamId.isBlank() || dto.streamId == "00000000-0000-0000-0000-000000000000") {
                    invalidSnapshotStream()
                }
                requireCanonicalUuid(dto.streamId, "member-private stream")
                SyncStream.MemberPrivate(PrincipalId(dto.streamId))
            }
            "BRAIN" -> {
                if (dto.streamId.isBlank() || dto.streamId == "00000000-0000-0000-0000-000000000000") {
                    invalidSnapshotStream()
                }
                requireCanonicalUuid(dto.streamId, "Brain stream")
                SyncStream.Brain(BrainId(dto.streamId))
            }
            else -> invalidSnapshotStream()
        }
        // Brain streams are accepted for any valid id. A private stream must equal the resolved
        // one. For example, a MEMBER_PRIVATE descriptor for another principal, or any
        // ACCOUNT_PRIVATE descriptor when the resolver returned a member stream, is rejected here.
        if (stream !is SyncStream.Brain && stream != privateStream) {
            throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot private stream ownership mismatch")
        }
        return stream
    }

    private fun invalidSnapshotStream(): Nothing =
        throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "invalid snapshot stream")

    // Checks the descriptor's fields and ownership, recomputes the manifest hash, rebuilds the
    // signed descriptor, and verifies its Ed25519 signature with the publisher's key from the peer
    // directory. The signature covers the manifest hash and the ciphertext hash, which later
    // checks compare against the blob ids and the downloaded bytes.
    private fun verifyDescriptor(
        spaceId: SyncSpaceId,
        stream: SyncStream,
        dto: SnapshotDescriptorDto,
    ) {
        requireCanonicalUuid(dto.publisherDeviceId, "snapshot publisher")
        requireCanonicalUuid(dto.snapshotBlobId, "snapshot blob")
        val baseServerSeq = dto.baseServerSeq.toLong()
        val resourceCount = dto.resourceCount.toLong()
        val keyEpoch = dto.keyEpoch.toLong()
        val ciphertextSize = dto.ciphertextSize.toLong()
        // The key epoch must be positive. The sequence, count and size may be zero but not
        // negative.
        require(
            baseServerSeq >= 0L &&
                resourceCount >= 0L &&
                keyEpoch > 0L &&
                ciphertextSize >= 0L,
        ) { "snapshot numeric field is out of range" }
        val publisher = DeviceId(dto.publisherDeviceId)
        // Member-private snapshots must be published by a device of the stream's owner principal.
        if (stream is SyncStream.MemberPrivate) {
            // The device must be owned by the principal the stream is named after, so another
            // member's device cannot publish this member's snapshot.
            if (peerDirectory.ownerPrincipalId(stream, publisher) != stream.principalId) {
                throw SyncException(
                    SyncErrorCode.ENVELOPE_INVALID,
                    "member-private snapshot publisher ownership mismatch",
                )
            }
        }
        // A publisher missing from the directory for this stream is reported as
        // DEVICE_NOT_APPROVED, not as a signature failure.
        val publicKey = peerDirectory.ed25519PublicKey(stream, publisher)
            ?: throw SyncException(SyncErrorCode.DEVICE_NOT_APPROVED, "unknown snapshot publisher")
        val ciphertextSha = Base64.getUrlDecoder().decode(dto.ciphertextSha256)
        val manifestSha = Base64.getUrlDecoder().decode(dto.manifestSha256)
        val signature = Base64.getUrlDecoder().decode(dto.signature)
        // 32 bytes is a SHA-256 digest and 64 bytes an Ed25519 signature, so wrong lengths are
        // rejected before hashing or verifying.
        require(ciphertextSha.size == 32 && manifestSha.size == 32 && signature.size == 64) {
            "snapshot cryptographic field has invalid size"
        }
        require(dto.manifestBlobIds.distinct().size == dto.manifestBlobIds.size) {
            "snapshot manifest contains duplicates"
        }
        val manifestBlobIds = dto.manifestBlobIds.map { blobId ->
            requireCanonicalUuid(blobId, "snapshot manifest blob")
            BlobId(blobId)
        }.toSet()
        // The manifest hash is recomputed from the space, stream, base sequence and blob id set.
        // The signed manifestSha256 therefore vouches for exactly these blob ids.
        val computedManifestSha = MessageDigest.getInstance("SHA-256").digest(
            ProtocolV1Transcripts.blobManifest(
                BlobReferenceManifestV1(
                    syncSpaceId = spaceId.value,
                    stream = stream,
                    baseServerSeq = baseServerSeq,
                    blobIds = manifestBlobIds,
                ),
            ),
        )
        require(MessageDigest.isEqual(computedManifestSha, manifestSha)) {
            "snapshot manifest hash mismatch"
        }
        // Every supported entity type code must be known before the signed descriptor is rebuilt.
        require(dto.supportedEntityTypes.all { SyncEntityType.fromCode(it) != null }) {
            "snapshot supported entity type is unknown"
        }
        // Every code is known at this point, so mapNotNull drops nothing. Duplicate codes collapse
        // in the set.
        val supported = dto.supportedEntityTypes.mapNotNull { SyncEntityType.fromCode(it) }.toSet()
        val descriptor = SnapshotDescriptorV1(
            syncSpaceId = spaceId,
            stream = stream,
            baseServerSeq = baseServerSeq,
            resourceCount = resourceCount,
            snapshotBlobId = BlobId(dto.snapshotBlobId),
            keyEpoch = KeyEpoch(keyEpoch),
            ciphertextSha256 = ciphertextSha,
            ciphertextSize = ciphertextSize,
            manifestSha256 = manifestSha,
            publisherDeviceId = publisher,
            supportedEntityTypes = supported,
        )
        // The signing input is built from the parsed values rather than the raw strings. A field
        // that changes after signing therefore fails verification as ENVELOPE_SIGNATURE_INVALID.
        val signingInput = ProtocolV1Transcripts.snapshotDescriptor(descriptor)
        if (!Ed25519.verify(publicKey, signingInput, signature)) {
            throw SyncException(SyncErrorCode.ENVELOPE_SIGNATURE_INVALID, "snapshot descriptor signature invalid")
        }
    }

    // UUID.fromString throws IllegalArgumentException on malformed input, and also accepts
    // shortened groups. Comparing the re-printed value rejects those. For example, "1-1-1-1-1"
    // prints as "00000001-0001-0001-0001-000000000001" and fails. Upper-case input passes because
    // the comparison ignores case.
    private fun requireCanonicalUuid(value: String, field: String) {
        val parsed = UUID.fromString(value)
        require(parsed.toString().equals(value, ignoreCase = true)) {
            "$field is not a canonical UUID"
        }
    }

    // Checks the downloaded bytes against the signed size and SHA-256. Either mismatch is
    // ENVELOPE_INVALID, so decryption only sees the bytes the descriptor was signed for.
    private fun verifyCiphertext(dto: SnapshotDescriptorDto, ciphertextBlob: ByteArray) {
        // Only the parse matters here. A size that is not a number fails with ENVELOPE_INVALID
        // before the comparison below.
        dto.ciphertextSize.toLongOrNull()
            ?: throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot ciphertext size is invalid")
        if (ciphertextBlob.size.toLong() != dto.ciphertextSize.toLong()) {
            throw SyncException(
                SyncErrorCode.ENVELOPE_INVALID,
                "snapshot ciphertext size mismatch",
            )
        }
        val expectedCiphertextSha = try {
            Base64.getUrlDecoder().decode(dto.ciphertextSha256)
        } catch (error: IllegalArgumentException) {
            throw SyncException(
                SyncErrorCode.ENVELOPE_INVALID,
                "snapshot ciphertext hash is invalid",
                error,
            )
        }
        // The whole blob is hashed in memory, and the result is compared with
        // MessageDigest.isEqual against the signed hash.
        val actualCiphertextSha = MessageDigest.getInstance("SHA-256").digest(ciphertextBlob)
        if (!MessageDigest.isEqual(actualCiphertextSha, expectedCiphertextSha)) {
            throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot ciphertext hash mismatch")
        }
    }

    // Runs under the write lock, before anything is promoted. It checks all prepared snapshots
    // together and against the local database, and any failed require aborts the whole bootstrap.
    // The maps below index the payloads by id, so a reference can be satisfied by the snapshot set
    // or by an existing local row.
    private suspend fun preflightPreparedSnapshots(prepared: List<PreparedSnapshot>) {
        val resources = prepared.flatMap { it.resources }
        // The same type and id may not appear in two different streams.
        require(resources.map { it.type to it.wire.entityId }.distinct().size == resources.size) {
            "snapshot resources collide across streams"
        }
        val brains = resources.mapNotNull { it.payload as? BrainResourceV1 }.associateBy { it.brainId }
        val threads = resources.mapNotNull { it.payload as? ChatThreadResourceV2 }.associateBy { it.threadId }
        val turns = resources.mapNotNull { it.payload as? ChatTurnResourceV2 }.associateBy { it.turnId }
        val messages = resources.mapNotNull { it.payload as? ChatMessageResourceV2 }.associateBy { it.messageId }
        val documents = resources.mapNotNull { it.payload as? DocumentResourceV1 }.associateBy { it.documentId }
        val versions = resources.mapNotNull { it.payload as? DocumentVersionResourceV1 }.associateBy { it.versionId }

        brains.values.forEach { brain ->
            requireCanonicalUuid(brain.brainId, "snapshot Brain")
            // An existing Brain with the same id is accepted only when its created_at matches,
            // which treats it as the same Brain.
            database.brainQueries.selectBrainById(brain.brainId).executeAsOneOrNull()?.let { existing ->
                require(
                    existing.created_at == Instant.ofEpochMilli(brain.createdAtEpochMillis)
                ) { "snapshot Brain identity collides with local state" }
            }
        }
        threads.values.forEach { thread ->
            requireCanonicalUuid(thread.threadId, "snapshot thread")
            // Each scope Brain must be unique, and must be in this snapshot set or already stored
            // locally.
            require(thread.scopeBrainIds.distinct().size == thread.scopeBrainIds.size) { "snapshot thread scope contains duplicates" }
            thread.scopeBrainIds.forEach { brainId ->
                requireCanonicalUuid(brainId, "snapshot thread scope Brain")
                require(
                    brains.containsKey(brainId) ||
                        database.brainQueries.selectBrainById(brainId).executeAsOneOrNull() != null
                ) { "snapshot thread scope Brain is unavailable" }
            }
            // An existing thread must share created_at, otherwise the id collides with a different
            // local thread.
            database.chatQueries.selectThreadById(thread.threadId).executeAsOneOrNull()?.let { existing ->
                require(
                    existing.created_at == Instant.ofEpochMilli(thread.createdAtEpochMillis)
                ) { "snapshot thread identity collides with local state" }
            }
        }
        turns.values.forEach { turn ->
            requireCanonicalUuid(turn.turnId, "snapshot turn")
            requireCanonicalUuid(turn.threadId, "snapshot turn thread")
            // The turn's thread must come from the snapshot set or already exist locally. Scope
            // positions only need to be non-negative, not distinct.
            require(
                threads.containsKey(turn.threadId) ||
                    database.chatQueries.selectThreadById(turn.threadId).executeAsOneOrNull() != null
            ) { "snapshot turn lacks its thread" }
            require(turn.scope.map { it.brainId }.distinct().size == turn.scope.size) { "snapshot turn scope contains duplicates" }
            turn.scope.forEach { scope ->
                requireCanonicalUuid(scope.brainId, "snapshot turn scope Brain")
                require(scope.position >= 0) { "snapshot turn scope position is invalid" }
            }
            // An existing turn must match both thread and created_at.
            database.chatQueries.selectTurnById(turn.turnId).executeAsOneOrNull()?.let { existing ->
                require(
                    existing.thread_id == turn.threadId &&
                        existing.created_at == Instant.ofEpochMilli(turn.createdAtEpochMillis)
                ) { "snapshot turn identity collides with local state" }
            }
        }
        messages.values.forEach { message ->
            requireCanonicalUuid(message.messageId, "snapshot message")
            requireCanonicalUuid(message.threadId, "snapshot message thread")
            requireCanonicalUuid(message.turnId, "snapshot message turn")
            // When the snapshot carries the turn, only its threadId counts. For example, a
            // snapshot turn in thread X makes a message in thread Y fail, even if a local turn
            // would match Y.
            val turn = turns[message.turnId]
            // Only fall back to the local turn when the snapshot does not carry it.
            val matchingTurn = turn?.threadId == message.threadId ||
                (
                    turn == null &&
                        database.chatQueries.selectTurnById(message.turnId)
                            .executeAsOneOrNull()?.thread_id == message.threadId
                    )
            require(matchingTurn) { "snapshot message lacks its matching turn" }
            require(
                threads.containsKey(message.threadId) ||
                    database.chatQueries.selectThreadById(message.threadId).executeAsOneOrNull() != null
            ) { "snapshot message lacks its thread" }
            // Ordinals must be unique because applyMessage keys citations and anchors by message
            // id and ordinal.
            require(message.citations.map { it.ordinal }.distinct().size == message.citations.size) {
                "snapshot message citations contain duplicate ordinals"
            }
            // An existing message must match in thread, turn, role, content and created_at, so
            // applyMessage never overwrites the body of a different message.
            database.chatQueries.selectMessageById(message.messageId).executeAsOneOrNull()?.let { existing ->
                require(
                    existing.thread_id == message.threadId &&
                        existing.turn_id == message.turnId &&
                        existing.role == message.role &&
                        existing.content == message.content &&
                        existing.created_at == Instant.ofEpochMilli(message.createdAtEpochMillis)
                ) { "snapshot message identity collides with local state" }
            }
        }
        documents.values.forEach { document ->
            requireCanonicalUuid(document.documentId, "snapshot document")
            requireCanonicalUuid(document.latestVersionId, "snapshot latest document version")
            val version = versions[document.latestVersionId]
            // The latest version can be a snapshot version of this document or a local version row
            // of the same document.
            require(
                version?.documentId == document.documentId ||
                    database.documentQueries.selectVersionById(document.latestVersionId)
                        .executeAsOneOrNull()?.document_id == document.documentId
            ) { "snapshot document lacks its latest version" }
        }
        versions.values.forEach { version ->
            requireCanonicalUuid(version.versionId, "snapshot document version")
            requireCanonicalUuid(version.documentId, "snapshot version document")
            requireCanonicalUuid(version.sourceBlobId, "snapshot source blob")
            requireCanonicalUuid(version.canonicalTextBlobId, "snapshot canonical blob")
            // contentSha256 must be 64 lower-case hex characters. Upper-case hex fails.
            require(
                version.fileSizeBytes >= 0 &&
                    version.extractorVersion >= 0 &&
                    version.contentSha256.matches(Regex("[0-9a-f]{64}"))
            ) { "snapshot version fields are invalid" }
        }
        val stages = prepared.flatMap { it.documentStages }
        // Two stages may not write to the same imported relative path.
        require(stages.map { it.importedRelativePath }.distinct().size == stages.size) {
            "snapshot managed destinations collide"
        }
        // Each stage adds two blob ids, and all must be distinct. Three stages need 6 distinct
        // ids, so sharing a blob between stages, or using one blob as both source and canonical
        // text, fails.
        require(
            stages.flatMap { listOf(it.sourceBlobId, it.canonicalTextBlobId) }
                .distinct().size == stages.size * 2
        ) { "snapshot dependency blobs collide" }
        // Per snapshot, the signed manifest must list exactly the blobs its staged documents use.
        // For stages using {a, b} and {c, d}, a manifest of {a, b, c} or {a, b, c, d, e} fails.
        prepared.forEach { snapshot ->
            val expectedManifest = snapshot.documentStages
                .flatMap { listOf(it.sourceBlobId.value, it.canonicalTextBlobId.value) }
                .toSet()
            require(expectedManifest == snapshot.manifestBlobIds) {
                "snapshot blob manifest does not match resources"
            }
        }
        // Each stage gets the materializer's own checks, then the local-row comparison, fed with
        // whether its destination already exists.
        stages.forEach { stage ->
            materializer.preflightSnapshotSource(stage)
            preflightDocumentCollision(stage, materializer.snapshotSourceExists(stage))
        }
    }

    // Compares one stage with the local document and version rows. A matching document may exist.
    // A matching version requires its destination to exist and its document to be READY with this
    // version as latest. When no version row exists, the destination may or may not exist.
    private fun preflightDocumentCollision(
        stage: RemoteDocumentMaterializer.SnapshotDocumentStage,
        destinationExists: Boolean,
    ) {
        val document = database.documentQueries.selectDocumentById(stage.document.id.value)
            .executeAsOneOrNull()
        if (document != null) {
            require(
                document.brain_id == stage.document.brainId.value &&
                    document.display_name == stage.document.displayName &&
                    document.media_type == stage.document.mediaType &&
                    document.original_extension == stage.document.originalExtension,
            ) { "snapshot document identity changed" }
        }
        val version = database.documentQueries.selectVersionById(stage.version.id.value)
            .executeAsOneOrNull()
        // A version row with no file at its destination is refused.
        require(destinationExists || version == null) {
            "snapshot destination is absent for an existing version"
        }
        if (version != null) {
            require(
                version.document_id == stage.version.documentId.value &&
                    version.content_sha256 == stage.version.contentSha256 &&
                    version.file_size_bytes == stage.version.fileSizeBytes &&
                    version.imported_relative_path == stage.version.importedRelativePath &&
                    version.extractor_id == stage.version.extractorId &&
                    version.extractor_version == stage.version.extractorVersion.toLong() &&
                    version.source_blob_id == stage.sourceBlobId.value &&
                    version.canonical_text_blob_id == stage.canonicalTextBlobId.value,
            ) { "snapshot document version identity changed" }
            require(
                document?.status == "READY" &&
                    document.latest_version_id == stage.version.id.value,
            ) { "snapshot document version is incomplete" }
        }
    }

    // Writes one decoded resource inside the bootstrap transaction. A tombstone only records
    // state; no rows are deleted. Documents and versions record no state here, because they are
    // written through the materializer's stage persistence.
    private fun applyResource(resource: DecodedSnapshotResource) {
        if (resource.payload == null) {
            recordState(
                type = resource.type,
                entityId = resource.wire.entityId,
                stream = resource.stream,
                tombstone = true,
            )
            return
        }
        when (resource.type) {
            SyncEntityType.BRAIN -> applyBrain(resource.payload as BrainResourceV1)
            SyncEntityType.PII_DICTIONARY_ENTRY ->
                applyPiiDictionaryEntry(resource.payload as PiiDictionaryEntryResourceV1)
            SyncEntityType.CHAT_THREAD -> applyThread(resource.payload as ChatThreadResourceV2)
            SyncEntityType.CHAT_TURN -> applyTurn(resource.payload as ChatTurnResourceV2)
            SyncEntityType.CHAT_MESSAGE -> applyMessage(resource.payload as ChatMessageResourceV2)
            // Span sets write no rows but still get an entity state record below.
            SyncEntityType.PII_SPAN_SET -> Unit
            SyncEntityType.DOCUMENT, SyncEntityType.DOCUMENT_VERSION -> Unit
            SyncEntityType.MESSAGE_CITATION ->
                throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "citations travel inside messages")
        }
        // The state is recorded even when the apply step skipped the write, as
        // applyPiiDictionaryEntry does when its Brain is absent.
        if (resource.type != SyncEntityType.DOCUMENT && resource.type != SyncEntityType.DOCUMENT_VERSION) {
            recordState(resource.type, resource.wire.entityId, resource.stream, tombstone = false)
        }
    }

    // Stores the sync state of one entity, keyed on the enum name rather than the wire code, and
    // records the stream it came from.
    private fun recordState(
        type: SyncEntityType,
        entityId: String,
        stream: SyncStream,
        tombstone: Boolean,
    ) {
        // A zero clock from the bootstrap device marks rows that come from a snapshot and not
        // from a local mutation.
        queries.upsertEntityState(
            entity_type = type.name,
            entity_id = entityId,
            hlc_wall_millis = 0,
            hlc_logical = 0,
            hlc_device_id = BOOTSTRAP_DEVICE,
            tombstone = tombstone,
            stream_id = stream.wireStreamId,
        )
    }

    // Entries whose Brain is absent locally are skipped. Brains from this bootstrap already exist
    // here, because Brain resources are applied first.
    private fun applyPiiDictionaryEntry(dto: PiiDictionaryEntryResourceV1) {
        if (
            database.brainQueries.selectBrainById(dto.brainId)
                .executeAsOneOrNull() == null
        ) {
            return
        }
        database.piiDictionaryQueries.upsertEntry(
            id = dto.entryId,
            brainId = dto.brainId,
            term = dto.term,
            category = dto.category,
            createdAt = Instant.ofEpochMilli(dto.createdAtEpochMillis),
        )
    }

    // An existing Brain is left untouched, so a snapshot does not rename it. A new Brain starts
    // unpinned and never opened, with updated_at taken from the injected clock.
    private fun applyBrain(dto: BrainResourceV1) {
        if (
            database.brainQueries.selectBrainById(dto.brainId)
                .executeAsOneOrNull() == null
        ) {
            database.brainQueries.insertBrain(
                id = dto.brainId,
                name = dto.name,
                is_pinned = false,
                created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
                updated_at = clock.instant(),
                last_opened_at = null,
            )
        }
    }


    // An existing thread is left as is, including its scope and filters.
    private fun applyThread(dto: ChatThreadResourceV2) {
        if (database.chatQueries.selectThreadById(dto.threadId).executeAsOneOrNull() != null) {
            return
        }
        database.chatQueries.insertThread(
            id = dto.threadId,
            title = dto.title,
            created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
            updated_at = Instant.ofEpochMilli(dto.updatedAtEpochMillis),
        )
        // Only Brains present locally get a scope row. The list index is the stored position, so
        // [X, Y] with X missing stores only Y, at position 1.
        dto.scopeBrainIds.forEachIndexed { index, brainId ->
            if (
                database.brainQueries.selectBrainById(brainId)
                    .executeAsOneOrNull() != null
            ) {
                database.chatQueries.insertThreadBrain(dto.threadId, brainId, index.toLong())
            }
        }
        database.chatQueries.updateThreadScopeKind(dto.scopeKind, dto.threadId)
        // Filter rows are written only for documents present in the table when this thread is
        // applied, with the list index as position.
        dto.documentFilter.forEachIndexed { index, documentId ->
            if (
                database.documentQueries.selectDocumentById(documentId)
                    .executeAsOneOrNull() != null
            ) {
                database.chatScopeQueries.insertThreadDocumentFilter(
                    dto.threadId,
                    documentId,
                    index.toLong(),
                )
            }
        }
    }

    // Existing turns are left as they are. A new turn is written with its status, then updated to
    // set completed_at, which may be null.
    private fun applyTurn(dto: ChatTurnResourceV2) {
        if (database.chatQueries.selectTurnById(dto.turnId).executeAsOneOrNull() != null) {
            return
        }
        database.chatQueries.insertTurn(
            id = dto.turnId,
            thread_id = dto.threadId,
            status = dto.status,
            created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
        )
        database.chatQueries.updateTurnStatus(
            status = dto.status,
            completed_at = dto.completedAtEpochMillis?.let(Instant::ofEpochMilli),
            id = dto.turnId,
        )
        // Turn scope rows are inserted without a local Brain check, unlike thread scope. They
        // carry the stored display name and the turn's own position values.
        dto.scope.forEach { brain ->
            database.chatQueries.insertTurnScope(
                turn_id = dto.turnId,
                brain_id = brain.brainId,
                brain_display_name_snapshot = brain.displayNameSnapshot,
                position = brain.position.toLong(),
            )
        }
        database.chatQueries.updateTurnScopeKind(dto.scopeKind, dto.manifestHash, dto.turnId)
        dto.documentFilter.forEachIndexed { index, documentId ->
            database.chatScopeQueries.insertTurnDocumentFilter(dto.turnId, documentId, index.toLong())
        }
        // Manifest entries and choices are sorted by position before insertion. The positions
        // themselves are stored as given.
        dto.manifest.sortedBy(SourceManifestEntryV2::position).forEach { entry ->
            database.chatScopeQueries.insertTurnManifestEntry(
                turn_id = dto.turnId,
                position = entry.position.toLong(),
                brain_id = entry.brainId,
                document_id = entry.documentId,
                document_version_id = entry.documentVersionId,
                source_revision_id = entry.sourceRevisionId,
            )
        }
        // The choice set handle is written only together with a non-null answer category.
        dto.answerCategory?.let { category ->
            database.chatQueries.updateTurnAnswerCategory(category, dto.choiceSetHandle, dto.turnId)
        }
        dto.answerCheck?.let { verdict ->
            database.chatQueries.updateTurnAnswerCheck(verdict, dto.turnId)
        }
        dto.choiceSet.sortedBy(ClarificationChoiceV2::position).forEach { choice ->
            database.chatScopeQueries.insertTurnChoice(
                turn_id = dto.turnId,
                position = choice.position.toLong(),
                choice_id = choice.choiceId,
                reference_kind = choice.referenceKind,
                reference_id = choice.referenceId,
                document_version_id = choice.documentVersionId,
                source_revision_id = choice.sourceRevisionId,
                alias = choice.alias,
                display_snapshot = choice.displaySnapshot,
            )
        }
    }

    // For a message already stored, preflight has proven the body identical, so only the
    // presentation sync runs.
    private fun applyMessage(dto: ChatMessageResourceV2) {
        if (database.chatQueries.selectMessageById(dto.messageId).executeAsOneOrNull() != null) {
            ChatMessagePresentationSync.apply(database, dto, logger)
            return
        }
        database.chatQueries.insertMessage(
            id = dto.messageId,
            thread_id = dto.threadId,
            turn_id = dto.turnId,
            role = dto.role,
            content = dto.content,
            created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
        )
        // Each citation is stored under the message id and its ordinal. Its anchors reuse that
        // ordinal plus their own occurrence number.
        dto.citations.forEach { citation ->
            database.chatQueries.insertCitation(
                message_id = dto.messageId,
                ordinal = citation.ordinal.toLong(),
                source_label = citation.sourceLabel,
                brain_id = citation.brainId,
                brain_display_name_snapshot = citation.brainDisplayNameSnapshot,
                document_id = citation.documentId,
                document_version_id = citation.documentVersionId,
                display_name_snapshot = citation.documentDisplayNameSnapshot,
                source_range_type = citation.sourceRangeType,
                source_range_data = citation.sourceRangeData,
            )
            citation.anchors.forEach { anchor ->
                database.chatScopeQueries.insertCitationAnchor(
                    message_id = dto.messageId,
                    ordinal = citation.ordinal.toLong(),
                    occurrence = anchor.occurrence.toLong(),
                    claim_id = anchor.claimId,
                    source_revision_id = anchor.sourceRevisionId,
                    unit_id = anchor.unitId,
                    char_start = anchor.charStart.toLong(),
                    char_end = anchor.charEnd.toLong(),
                    handle_version = anchor.handleVersion.toLong(),
                    integrity_hash = anchor.integrityHash,
                )
            }
        }
        // Presentation data is synced for new and existing messages alike.
        ChatMessagePresentationSync.apply(database, dto, logger)
    }

    // Result of one bootstrapOnce call. Idle means nothing needed doing, Bootstrapped reports what
    // was applied, and Failed carries the error code.
    sealed interface Outcome {
        data object Idle : Outcome

        /**
         * streams is the number of snapshots applied. resources counts every decoded resource,
         * tombstones included.
         */
        data class Bootstrapped(
            val streams: Int,
            val resources: Int,
        ) : Outcome

        data class Failed(
            val code: SyncErrorCode,
        ) : Outcome
    }

    // One verified and decoded snapshot. Its documentStages are cleaned up by the caller.
    // manifestBlobIds holds the descriptor's signed blob ids as strings.
    private data class PreparedSnapshot(
        val stream: SyncStream,
        val content: SnapshotContentV1,
        val resources: List<DecodedSnapshotResource>,
        val documentStages: List<RemoteDocumentMaterializer.SnapshotDocumentStage>,
        val manifestBlobIds: Set<String>,
    )

    // A null payload marks a tombstone. The wire record keeps the entity id used for state rows.
    private data class DecodedSnapshotResource(
        val stream: SyncStream,
        val wire: SnapshotResourceV1,
        val type: SyncEntityType,
        val payload: Any?,
    )

    // Runs the block under the database write lock on the IO dispatcher.
    private suspend fun <T> withWrite(block: suspend () -> T): T =
        writeLock.withWriteLock {
            /**
             * The lock is taken before switching to the IO dispatcher, so the whole block runs
             * while the lock is held.
             */
            withContext(ioDispatcher) {
                block()
            }
        }

    private companion object {
        /** Sentinel device id used during bootstrap. */
        const val BOOTSTRAP_DEVICE = "00000000-0000-0000-0000-000000000000"

        const val NIL_UUID = "00000000-0000-0000-0000-000000000000"

        /**
         * Chat types accept any version in the supported chat set. Every other type accepts only
         * version 1.
         */
        fun versionSupported(type: SyncEntityType, version: Int): Boolean = when (type) {
            SyncEntityType.CHAT_THREAD,
            SyncEntityType.CHAT_TURN,
            SyncEntityType.CHAT_MESSAGE,
            -> version in SUPPORTED_CHAT_RESOURCE_VERSIONS
            else -> version == 1
        }

        /**
         * Version 1 payloads are decoded with the V1 format and upgraded, and every other version
         * is decoded as V2. The scope kind is checked after the upgrade in both cases.
         */
        fun decodeThread(version: Int, payload: ByteArray): ChatThreadResourceV2 =
            (
                if (version == 1) {
                    ChatThreadResourceV2.fromV1(ChatThreadResourceV1.decode(payload))
                } else {
                    ChatThreadResourceV2.decode(payload)
                }
            ).also { require(it.scopeKind in SUPPORTED_SCOPE_KINDS) { "unknown chat scope kind" } }

        fun decodeTurn(version: Int, payload: ByteArray): ChatTurnResourceV2 =
            (
                if (version == 1) {
                    ChatTurnResourceV2.fromV1(ChatTurnResourceV1.decode(payload))
                } else {
                    ChatTurnResourceV2.decode(payload)
                }
            ).also { require(it.scopeKind in SUPPORTED_SCOPE_KINDS) { "unknown chat scope kind" } }

        /**
         * Messages have no scope kind, so no check follows the decode.
         */
        fun decodeMessage(version: Int, payload: ByteArray): ChatMessageResourceV2 =
            if (version == 1) {
                ChatMessageResourceV2.fromV1(ChatMessageResourceV1.decode(payload))
            } else {
                ChatMessageResourceV2.decode(payload)
            }
    }
}
