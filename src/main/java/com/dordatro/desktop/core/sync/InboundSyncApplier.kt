/*
 * Turns a batch of pulled sync entries into local workspace rows. `apply` walks the entries in
 * list order. For each one, `plan` runs on the IO dispatcher without writing: it checks the
 * envelope's space, routing, author signature and ciphertext hash, then decrypts and decodes the
 * payload into an `Apply`, `Skip` or `Pending` plan. `commitOrBlock` then runs `commit` under the
 * write lock, in one transaction that materialises or parks the entry and advances the cursor.
 * Inside it, `applyInTransaction` settles conflicts last-writer-wins by hybrid logical clock and
 * keeps losing names or titles as conflict copies. `reprocessPending` replays parked rows through
 * the same plan and commit path without moving the cursor.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.Ed25519
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.DeviceGlobalHlc
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.sync.HybridLogicalClock
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.wireStreamId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.EnvelopeWireDto
import com.dordatro.desktop.core.network.sync.PulledEntryDto
import com.dordatro.desktop.core.network.sync.toDomainEnvelope
import com.dordatro.desktop.core.sync.dto.BrainResourceV1
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV1
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV2
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV1
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV2
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV1
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV2
import com.dordatro.desktop.core.sync.dto.PiiDictionaryEntryResourceV1
import com.dordatro.desktop.core.sync.dto.SUPPORTED_CHAT_RESOURCE_VERSIONS
import com.dordatro.desktop.core.sync.dto.SUPPORTED_SCOPE_KINDS
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.security.MessageDigest
import java.sql.SQLException
import java.time.Clock
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.sqlite.SQLiteException

/**
 * The inbound write path for pulled sync entries. Each entry is decoded, verified and decrypted
 * (phase 1, no writes) and then committed under the workspace write lock (phase 2). Entries whose
 * key, blob or parent is not yet available locally are parked ([REASON_KEY], [REASON_BLOB],
 * [REASON_DEPENDENCY]) and retried through [reprocessPending].
 */
class InboundSyncApplier(
    internal val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val keyManager: KeyManager,
    private val peerDirectory: PeerDeviceDirectory,
    internal val clock: Clock,
    private val logger: Logger,
    // Defaults to a resolver without a current principal.
    private val privateStreamResolver: PrivateSyncStreamResolver = PrivateSyncStreamResolver(
        database,
        workspaceId,
        CurrentPrincipalProvider.None,
    ),
) {
    /**
     * Used only to encode and decode `EnvelopeWireDto`; the same instance writes the parked JSON
     * and reads it back in `reprocessPending`, and unknown keys in stored JSON are ignored.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * One codec instance is shared by every decrypt in `plan`.
     */
    private val codec = AesGcmCodec()
    /**
     * Every applied entry's HLC is merged into this device-wide clock by `mergeHlc`, inside the
     * same transaction as the apply.
     */
    private val deviceHlc = DeviceGlobalHlc(globalDatabase)

    /** This install's sync device id, from the global device singleton (null before first launch). */
    private fun selfDeviceId(): String? =
        globalDatabase.deviceQueries.selectIdentity().executeAsOneOrNull()?.device_id

    /**
     * `serverSeq` is -1 when no sequence number could be parsed for the blocking entry.
     */
    data class BlockedEntry(val serverSeq: Long, val code: SyncErrorCode)

    /**
     * `applied` counts committed `Apply` plans, `deduped` committed `Skip` plans, and `pending`
     * committed `Pending` plans; all three stay zero when sync is off or the batch is empty.
     */
    data class Outcome(
        val applied: Int,
        val deduped: Int,
        val pending: Int,
        /** Non-null when a terminal block stopped the batch (later entries are not yet processed). */
        val blocked: BlockedEntry? = null,
    )

    /**
     * Processes entries strictly in order and stops at the first entry that is blocked, either by
     * a gate in `plan` or by a commit failure. Entries before it are committed, and it and all
     * later entries are untouched. `catchUp` is passed straight to `plan`.
     */
    suspend fun apply(entries: List<PulledEntryDto>, catchUp: Boolean = false): Outcome {
        val profile = withContext(ioDispatcher) {
            globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
        }
        /**
         * Sync not `ENABLED`, no space id, or no device identity all return an empty `Outcome`
         * with no block, so nothing is read from or written to the workspace.
         */
        if (SyncMode.fromStorage(profile?.mode) != SyncMode.ENABLED) return Outcome(0, 0, 0)
        val spaceId = profile?.sync_space_id ?: return Outcome(0, 0, 0)
        val selfDeviceId = selfDeviceId() ?: return Outcome(0, 0, 0)
        if (entries.isEmpty()) return Outcome(0, 0, 0)
        /**
         * Every entry needs the private stream for routing checks, so a resolver failure blocks
         * the whole batch at its first entry before any entry is planned.
         */
        val privateStream = try {
            withContext(ioDispatcher) { privateStreamResolver.resolve() }
        } catch (error: SyncException) {
            // For example, a first `serverSeq` of "42" gives 42, while a non-numeric one gives -1.
            val blockedSeq = entries.firstOrNull()?.serverSeq?.toLongOrNull() ?: -1L
            logger.warn("sync_inbound_blocked", "serverSeq" to blockedSeq, "code" to error.code.name)
            return Outcome(0, 0, 0, BlockedEntry(blockedSeq, error.code))
        }

        var applied = 0
        var deduped = 0
        var pending = 0
        var blocked: BlockedEntry? = null
        for (dto in entries) {
            // `serverSeq` arrives as a string; a value that is not a valid `Long` stops the batch
            // with `ENVELOPE_INVALID` and seq -1.
            val serverSeq = dto.serverSeq.toLongOrNull()
            if (serverSeq == null) {
                blocked = BlockedEntry(-1L, SyncErrorCode.ENVELOPE_INVALID)
                break
            }
            // `plan` queries the workspace and global databases, so it runs on the IO dispatcher;
            // only `PlanBlocked` is caught here.
            val planned = try {
                withContext(ioDispatcher) {
                    plan(serverSeq, dto.envelope, spaceId, selfDeviceId, privateStream, catchUp)
                }
            } catch (blockedError: PlanBlocked) {
                logger.warn(
                    "sync_inbound_blocked",
                    "serverSeq" to blockedError.serverSeq,
                    "code" to blockedError.code.name,
                )
                blocked = BlockedEntry(blockedError.serverSeq, blockedError.code)
                break
            }
            // `Skip` and `Pending` plans are committed too, so the cursor moves past deduped and
            // parked entries as well as applied ones.
            when (val failure = commitOrBlock(planned)) {
                null -> when (planned) {
                    is Planned.Skip -> deduped++
                    is Planned.Pending -> {
                        pending++
                        if (planned.reason == REASON_DEPENDENCY) {
                            logger.info(
                                "sync_inbound_parked",
                                "serverSeq" to serverSeq,
                                "reason" to planned.reason,
                            )
                        }
                    }
                    is Planned.Apply -> applied++
                }
                else -> {
                    blocked = failure
                    break
                }
            }
        }
        /**
         * A batch that only deduped or was blocked at its first entry writes no summary log.
         */
        if (applied + pending > 0) {
            logger.info(
                "sync_inbound_applied",
                "applied" to applied,
                "pending" to pending,
                "deduped" to deduped,
            )
        }
        return Outcome(applied, deduped, pending, blocked)
    }

    /** Retry parked entries, e.g. after their key, blob or parent has arrived locally. */
    suspend fun reprocessPending(): Int {
        // Uses the same gating as `apply`, then retries every parked row and returns how many were
        // committed as `Skip` or `Apply`.
        val profile = withContext(ioDispatcher) {
            globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
        }
        if (SyncMode.fromStorage(profile?.mode) != SyncMode.ENABLED) return 0
        val spaceId = profile?.sync_space_id ?: return 0
        val selfDeviceId = selfDeviceId() ?: return 0
        val pendingRows = withContext(ioDispatcher) {
            queries.selectPendingEnvelopes().executeAsList()
        }
        if (pendingRows.isEmpty()) return 0
        // No single row is at fault when the resolver fails, so the log uses -1 and all rows stay
        // parked.
        val privateStream = try {
            withContext(ioDispatcher) { privateStreamResolver.resolve() }
        } catch (error: SyncException) {
            logger.warn("sync_pending_blocked", "serverSeq" to -1L, "code" to error.code.name)
            return 0
        }

        var applied = 0
        for (pendingRow in pendingRows) {
            // The stored JSON is the wire form `plan` produced when it parked the entry, so the
            // replay re-runs signature, hash, key and parent checks from scratch.
            val dto = json.decodeFromString(EnvelopeWireDto.serializer(), pendingRow.envelope_json)
            val planned = try {
                // `catchUp` is left at false, so own and already-applied entries are deduped
                // whether or not the entity has local state.
                withContext(ioDispatcher) { plan(pendingRow.server_seq, dto, spaceId, selfDeviceId, privateStream) }
            } catch (blockedError: PlanBlocked) {
                logger.warn(
                    "sync_pending_blocked",
                    "serverSeq" to blockedError.serverSeq,
                    "code" to blockedError.code.name,
                )
                // Unlike `apply`, a blocked pending row does not stop the loop: it is logged,
                // stays parked, and later rows are still tried.
                continue
            }
            when (planned) {
                is Planned.Pending -> continue
                is Planned.Skip, is Planned.Apply -> if (commitOrBlock(planned, fromPending = true) == null) {
                    applied++
                }
            }
        }
        if (applied > 0) logger.info("sync_pending_reprocessed", "applied" to applied)
        return applied
    }

    /** A decode/validation gate failed for this entry; the client cannot safely continue. */
    private class PlanBlocked(val serverSeq: Long, val code: SyncErrorCode, message: String) :
        Exception(message)

    // --- phase 1: decode + gate (no writes) -------------------------------------------------

    internal val queries
        get() = database.workspaceSyncQueries

    /**
     * @param catchUp when true, own and already-applied entries are only deduped if the entity
     *   already has local sync state.
     */
    private fun plan(
        serverSeq: Long,
        dto: EnvelopeWireDto,
        spaceId: String,
        selfDeviceId: String,
        privateStream: SyncStream,
        catchUp: Boolean = false,
    ): Planned {
        // An envelope the domain mapper rejects fails first, so a malformed newer-protocol
        // envelope reports `ENVELOPE_INVALID` rather than `PROTOCOL_TOO_NEW`.
        val envelope = dto.toDomainEnvelope()
            ?: throw PlanBlocked(serverSeq, SyncErrorCode.ENVELOPE_INVALID, "unparseable envelope")
        // Only protocol version 1 and below is accepted.
        if (dto.protocolVersion > 1) {
            throw PlanBlocked(serverSeq, SyncErrorCode.PROTOCOL_TOO_NEW, "protocol ahead of this client")
        }
        // An entry from another sync space is blocked, not skipped.
        if (envelope.syncSpaceId.value != spaceId) {
            throw PlanBlocked(serverSeq, SyncErrorCode.ENVELOPE_INVALID, "foreign sync space")
        }
        // Routing runs before any dedupe, so even an echo of this device's own entry must pass it.
        validateRouting(serverSeq, envelope, privateStream)

        // True when this entity already has a row in the sync entity-state table.
        val heldHere = queries.selectEntityState(envelope.entityType.name, envelope.entityId)
            .executeAsOneOrNull() != null
        // Outside catch-up, dedupe always applies. During catch-up it applies only to entities
        // already held locally. For example, an own entry for an entity with no local state is not
        // skipped; it goes on to be verified and applied, rebuilding local data from this device's
        // history.
        val dedupe = !catchUp || heldHere
        if (dedupe && envelope.authorDeviceId.value == selfDeviceId) {
            return Planned.Skip(serverSeq)
        }
        // Applied entries are keyed by author device and that author's `localSeq`, not by
        // `serverSeq`.
        val alreadyApplied = queries.selectAppliedEntry(envelope.authorDeviceId.value, envelope.localSeq)
            .executeAsOneOrNull()
        if (dedupe && alreadyApplied != null) return Planned.Skip(serverSeq)

        // The author key is looked up per stream; an author unknown on this stream blocks with
        // `DEVICE_NOT_APPROVED`.
        val authorKey = peerDirectory.ed25519PublicKey(envelope.stream, envelope.authorDeviceId)
            ?: throw PlanBlocked(serverSeq, SyncErrorCode.DEVICE_NOT_APPROVED, "unknown author device")
        // The signature covers the canonical protocol-v1 transcript of the envelope and is carried
        // base64url-encoded.
        val canonical = ProtocolV1Transcripts.clientEnvelope(envelope)
        val signature = Base64.getUrlDecoder().decode(dto.signature)
        if (!Ed25519.verify(authorKey, canonical, signature)) {
            throw PlanBlocked(serverSeq, SyncErrorCode.ENVELOPE_SIGNATURE_INVALID, "bad author signature")
        }
        // The SHA-256 of the ciphertext must equal the hash stated in the envelope; this runs
        // after the signature check, which covers the envelope's fields.
        val integrityHash = MessageDigest.getInstance("SHA-256").digest(envelope.payloadCiphertext)
        if (!integrityHash.contentEquals(envelope.ciphertextSha256)) {
            throw PlanBlocked(serverSeq, SyncErrorCode.ENVELOPE_INVALID, "ciphertext hash mismatch")
        }

        // Document and document-version upserts are always parked as blob dependencies, before any
        // key lookup or decrypt. Their tombstones continue down the normal path.
        val isDocument = envelope.entityType == SyncEntityType.DOCUMENT ||
            envelope.entityType == SyncEntityType.DOCUMENT_VERSION
        if (isDocument && envelope.operation == SyncOperation.UPSERT) {
            return Planned.Pending(
                serverSeq, json.encodeToString(EnvelopeWireDto.serializer(), dto), REASON_BLOB,
            )
        }
        // Only a missing key wrap or a secret-store failure parks the entry; a `SyncException`
        // with any other code is rethrown unchanged.
        val key = try {
            keyManager.keyFor(envelope.stream, envelope.keyEpoch)
        } catch (error: SyncException) {
            if (error.code != SyncErrorCode.KEY_WRAP_MISSING &&
                error.code != SyncErrorCode.SECRET_STORE_FAILURE
            ) throw error
            return Planned.Pending(
                serverSeq, json.encodeToString(EnvelopeWireDto.serializer(), dto), REASON_KEY,
            )
        }
        // GCM decryption only succeeds if these fields match the ones bound at encryption, so a
        // payload cannot be moved to another stream, entity, operation, epoch or resource version.
        val aad = ProtocolV1Transcripts.resourceAad(
            stream = envelope.stream,
            entityType = envelope.entityType,
            entityId = envelope.entityId,
            operation = envelope.operation,
            keyEpoch = envelope.keyEpoch,
            resourceVersion = envelope.resourceVersion,
        )
        // Any decrypt exception becomes a `DECRYPT_FAILED` block, with the original exception
        // attached as suppressed.
        val plaintext = try {
            codec.decrypt(key, envelope.payloadCiphertext, aad)
        } catch (error: Exception) {
            throw PlanBlocked(serverSeq, SyncErrorCode.DECRYPT_FAILED, "payload decrypt failed").apply {
                addSuppressed(error)
            }
        }
        // `decodeResource` may itself throw `PlanBlocked`; the parent check only runs on a fully
        // decoded resource.
        return planDecoded(
            serverSeq = serverSeq,
            dto = dto,
            envelope = envelope,
            resource = decodeResource(serverSeq, envelope, plaintext),
        )
    }

    /**
     * Maps the parent state onto a plan: apply now, park until the parent arrives, or skip because
     * the parent was deleted.
     */
    private fun planDecoded(
        serverSeq: Long,
        dto: EnvelopeWireDto,
        envelope: ClientEnvelopeV1,
        resource: DecodedResource,
    ): Planned = when (parentState(resource)) {
        ParentState.PRESENT -> Planned.Apply(serverSeq, envelope, resource)
        // The original wire DTO is stored, not the decrypted resource, so nothing decrypted is
        // written to the pending table.
        ParentState.MISSING -> Planned.Pending(
            serverSeq,
            json.encodeToString(EnvelopeWireDto.serializer(), dto),
            REASON_DEPENDENCY,
        )
        // Committing the `Skip` records nothing for the entity, so the child is dropped and only
        // the cursor advances.
        ParentState.GONE -> Planned.Skip(serverSeq)
    }

    /**
     * Only turn and message upserts have parents; every other resource, tombstones included, is
     * `PRESENT`. Parents are checked in order (thread, then turn), and the first missing one
     * decides. For example, a message whose thread exists but whose turn is missing and tombstoned
     * is `GONE`.
     */
    private fun parentState(resource: DecodedResource): ParentState {
        val parents = when (resource) {
            is DecodedResource.TurnUpsert -> listOf(SyncEntityType.CHAT_THREAD to resource.dto.threadId)
            is DecodedResource.MessageUpsert -> listOf(
                SyncEntityType.CHAT_THREAD to resource.dto.threadId,
                SyncEntityType.CHAT_TURN to resource.dto.turnId,
            )
            else -> emptyList()
        }
        val chat = database.chatQueries
        val earliestMissing = parents.firstOrNull { (type, id) ->
            when (type) {
                // The only other parent type listed above is `CHAT_TURN`.
                SyncEntityType.CHAT_THREAD -> chat.selectThreadById(id).executeAsOneOrNull() == null
                else -> chat.selectTurnById(id).executeAsOneOrNull() == null
            }
        } ?: return ParentState.PRESENT
        // A missing parent that was tombstoned locally is gone for good; otherwise it may still arrive.
        return if (queries.selectEntityState(earliestMissing.first.name, earliestMissing.second)
                .executeAsOneOrNull()?.tombstone == true
        ) {
            ParentState.GONE
        } else {
            ParentState.MISSING
        }
    }

    /**
     * Applied to all three chat resource types before any decoding.
     */
    private fun requireChatVersion(serverSeq: Long, envelope: ClientEnvelopeV1) {
        if (envelope.resourceVersion !in SUPPORTED_CHAT_RESOURCE_VERSIONS) {
            throw PlanBlocked(serverSeq, SyncErrorCode.RESOURCE_VERSION_UNSUPPORTED, "chat resource version")
        }
    }

    /**
     * Threads and turns are checked here; messages carry no scope kind.
     */
    private fun requireScopeKind(serverSeq: Long, scopeKind: String) {
        if (scopeKind !in SUPPORTED_SCOPE_KINDS) {
            throw PlanBlocked(serverSeq, SyncErrorCode.ENVELOPE_INVALID, "unknown chat scope kind")
        }
    }

    /**
     * Version 1 payloads are decoded with the V1 format and upgraded through `fromV1`; every other
     * supported version decodes directly as V2. The scope kind is checked on the upgraded result.
     */
    private fun decodeThread(serverSeq: Long, envelope: ClientEnvelopeV1, plaintext: ByteArray): ChatThreadResourceV2 {
        requireChatVersion(serverSeq, envelope)
        val resource = if (envelope.resourceVersion == 1) {
            ChatThreadResourceV2.fromV1(ChatThreadResourceV1.decode(plaintext))
        } else {
            ChatThreadResourceV2.decode(plaintext)
        }
        requireScopeKind(serverSeq, resource.scopeKind)
        return resource
    }

    /**
     * Same version handling as `decodeThread`, applied to turns.
     */
    private fun decodeTurn(serverSeq: Long, envelope: ClientEnvelopeV1, plaintext: ByteArray): ChatTurnResourceV2 {
        requireChatVersion(serverSeq, envelope)
        val resource = if (envelope.resourceVersion == 1) {
            ChatTurnResourceV2.fromV1(ChatTurnResourceV1.decode(plaintext))
        } else {
            ChatTurnResourceV2.decode(plaintext)
        }
        requireScopeKind(serverSeq, resource.scopeKind)
        return resource
    }

    /**
     * Same version handling as `decodeThread`, but with no scope-kind check.
     */
    private fun decodeMessage(serverSeq: Long, envelope: ClientEnvelopeV1, plaintext: ByteArray): ChatMessageResourceV2 {
        requireChatVersion(serverSeq, envelope)
        return if (envelope.resourceVersion == 1) {
            ChatMessageResourceV2.fromV1(ChatMessageResourceV1.decode(plaintext))
        } else {
            ChatMessageResourceV2.decode(plaintext)
        }
    }

    /**
     * Chat entities must ride the private stream and brain-owned entities a Brain stream; a brain
     * envelope must ride its own brain's stream. The HLC device must be the author and the entity id
     * must be non-blank and not the nil UUID.
     */
    private fun validateRouting(serverSeq: Long, envelope: ClientEnvelopeV1, privateStream: SyncStream) {
        // This `when` covers every entity type. A `MESSAGE_CITATION` is never valid as an envelope
        // of its own.
        val streamOk = when (envelope.entityType) {
            SyncEntityType.CHAT_THREAD, SyncEntityType.CHAT_TURN, SyncEntityType.CHAT_MESSAGE ->
                envelope.stream == privateStream
            SyncEntityType.BRAIN, SyncEntityType.DOCUMENT, SyncEntityType.DOCUMENT_VERSION,
            SyncEntityType.PII_DICTIONARY_ENTRY, SyncEntityType.PII_SPAN_SET -> envelope.stream is SyncStream.Brain
            SyncEntityType.MESSAGE_CITATION -> false
        }
        // Copied to a local value so the smart cast to `SyncStream.Brain` below is allowed.
        val stream = envelope.stream
        // Only a `BRAIN` envelope is tied to a specific brain stream: its stream's brain id must
        // equal the entity id. For all other types this check passes.
        val brainStreamMatchesEntity = envelope.entityType != SyncEntityType.BRAIN ||
            (stream is SyncStream.Brain && stream.brainId.value == envelope.entityId)
        // All five conditions must hold; any failure blocks with `ENVELOPE_INVALID`.
        val invariantsOk = streamOk &&
            envelope.hlc.deviceId == envelope.authorDeviceId &&
            envelope.entityId.isNotBlank() &&
            envelope.entityId != "00000000-0000-0000-0000-000000000000" &&
            brainStreamMatchesEntity
        if (!invariantsOk) {
            throw PlanBlocked(serverSeq, SyncErrorCode.ENVELOPE_INVALID, "routing invariant violated")
        }
    }

    /**
     * Tombstones skip payload decoding entirely, so their plaintext is never parsed. PII span sets
     * decode to `Ignored`. Document upserts were parked earlier in `plan` and citations fail
     * routing, so the `else` branch is not reached through `plan`.
     */
    private fun decodeResource(serverSeq: Long, envelope: ClientEnvelopeV1, plaintext: ByteArray): DecodedResource {
        if (envelope.operation == SyncOperation.TOMBSTONE) return DecodedResource.Tombstone
        return try {
            when (envelope.entityType) {
                SyncEntityType.CHAT_THREAD -> DecodedResource.ThreadUpsert(decodeThread(serverSeq, envelope, plaintext))
                SyncEntityType.BRAIN -> DecodedResource.BrainUpsert(BrainResourceV1.decode(plaintext))
                SyncEntityType.PII_DICTIONARY_ENTRY -> DecodedResource.PiiDictionaryUpsert(
                    PiiDictionaryEntryResourceV1.decode(plaintext),
                )
                SyncEntityType.PII_SPAN_SET -> DecodedResource.Ignored
                SyncEntityType.CHAT_TURN -> DecodedResource.TurnUpsert(decodeTurn(serverSeq, envelope, plaintext))
                SyncEntityType.CHAT_MESSAGE -> DecodedResource.MessageUpsert(decodeMessage(serverSeq, envelope, plaintext))
                else -> throw PlanBlocked(serverSeq, SyncErrorCode.ENVELOPE_INVALID, "unexpected entity type")
            }
        } catch (error: PlanBlocked) {
            // Version and scope-kind blocks keep their specific codes.
            throw error
        } catch (error: Exception) {
            // Any other parse error from a resource decoder is reported as `ENVELOPE_INVALID`, and
            // its cause is not attached.
            throw PlanBlocked(serverSeq, SyncErrorCode.ENVELOPE_INVALID, "resource payload does not parse")
        }
    }

    // --- phase 2: one write transaction -----------------------------------------------------

    /** A decoded resource ready for the transaction. */
    internal sealed interface DecodedResource {
        class BrainUpsert(val dto: BrainResourceV1) : DecodedResource
        class ThreadUpsert(val dto: ChatThreadResourceV2) : DecodedResource
        class TurnUpsert(val dto: ChatTurnResourceV2) : DecodedResource
        class MessageUpsert(val dto: ChatMessageResourceV2) : DecodedResource
        class PiiDictionaryUpsert(val dto: PiiDictionaryEntryResourceV1) : DecodedResource
        /**
         * Materialises nothing, but its entity state and applied entry are still recorded.
         */
        object Ignored : DecodedResource
        /**
         * Deletion is done per entity type by `materializeTombstone`.
         */
        object Tombstone : DecodedResource
    }

    /**
     * Every plan carries its `serverSeq`, which is used for the cursor, pending-row keys and block
     * reports.
     */
    internal sealed interface Planned {
        val serverSeq: Long

        /**
         * Only `Apply` plans reach `applyInTransaction`.
         */
        class Apply(
            override val serverSeq: Long,
            val envelope: ClientEnvelopeV1,
            val resource: DecodedResource,
        ) : Planned

        /** Already applied, echoed own send, or a child of a deleted parent. */
        class Skip(override val serverSeq: Long) : Planned

        /**
         * `wireJson` is the re-encoded wire DTO; `reason` is one of the companion's reason
         * constants and is stored with the row.
         */
        class Pending(
            override val serverSeq: Long,
            val wireJson: String,
            val reason: String,
        ) : Planned
    }

    /**
     * `GONE` means the earliest missing parent has a local tombstone.
     */
    private enum class ParentState { PRESENT, MISSING, GONE }

    /** Returns null on success, else the terminal entry this batch must stop at. */
    private suspend fun commitOrBlock(planned: Planned, fromPending: Boolean = false): BlockedEntry? =
        try {
            // `commit` returns null only when `applyInTransaction` rolled back. Nothing for the
            // entry is written, the cursor stays put, and the batch stops with
            // `IDEMPOTENCY_CONFLICT`.
            if (commit(planned, fromPending = fromPending) == null) {
                BlockedEntry(planned.serverSeq, SyncErrorCode.IDEMPOTENCY_CONFLICT)
            } else null
        } catch (error: SQLException) {
            logDatabaseFailure(planned, error)
            // A commit SQL fault is a local database failure, not a protocol reject.
            BlockedEntry(planned.serverSeq, SyncErrorCode.LOCAL_DATABASE_FAILURE)
        }

    /** Logs a failed commit together with whether a message's thread and turn exist locally. */
    private suspend fun logDatabaseFailure(planned: Planned, error: SQLException) {
        // Only `Apply` plans have an envelope to log; for `Skip` and `Pending` the entity type and
        // operation are logged as null.
        val apply = planned as? Planned.Apply
        val message = (apply?.resource as? DecodedResource.MessageUpsert)?.dto
        val dependencyPresence = message?.let {
            // These lookups run after the failed transaction, outside the write lock, and only for
            // message upserts.
            withContext(ioDispatcher) {
                val chat = database.chatQueries
                listOf(
                    "threadKnown" to (chat.selectThreadById(it.threadId).executeAsOneOrNull() != null),
                    "turnKnown" to (chat.selectTurnById(it.turnId).executeAsOneOrNull() != null),
                )
            }
        }.orEmpty()
        // The SQLite result code is logged only when the exception is an `SQLiteException`.
        logger.error(
            "sync_inbound_commit_failed",
            error,
            "serverSeq" to planned.serverSeq,
            "entityType" to apply?.envelope?.entityType?.name,
            "operation" to apply?.envelope?.operation?.name,
            "resultCode" to (error as? SQLiteException)?.resultCode?.name,
            *dependencyPresence.toTypedArray(),
        )
    }

    /** Returns null when the planned apply turned out to be a conflicting no-op. */
    private suspend fun commit(planned: Planned, fromPending: Boolean = false): Unit? =
        writeLock.withWriteLock {
            // Each entry is committed as a unit: write lock, then IO dispatcher, then one
            // transaction. Materialisation, entity state, the applied-entry record, pending-row
            // changes and the cursor move all commit together or not at all.
            withContext(ioDispatcher) {
                database.transactionWithResult<Unit?> {
                    // `rollback(null)` leaves the transaction block at once, so no pending-row
                    // change or cursor move happens, and `transactionWithResult` returns null.
                    if (planned is Planned.Apply && !applyInTransaction(planned)) rollback(null)
                    if (planned is Planned.Pending) {
                        // Keyed by serverSeq, so parking the same entry again overwrites its
                        // stored JSON, reason and timestamp.
                        queries.insertPendingEnvelope(planned.serverSeq, planned.wireJson, planned.reason, clock.instant())
                    } else if (fromPending) {
                        // A replayed row that committed as `Skip` or `Apply` is removed from the
                        // pending table.
                        queries.deletePendingEnvelope(planned.serverSeq)
                    }
                    // A parked entry's `serverSeq` was already passed when it was parked, so
                    // replays must not touch the cursor.
                    if (!fromPending) advanceCursor(planned.serverSeq)
                    // A non-null result tells `commitOrBlock` the commit succeeded.
                    Unit
                }
            }
        }

    /** Advances the watermark monotonically. */
    internal fun advanceCursor(serverSeq: Long) {
        // A missing cursor counts as 0. For example, with the cursor at 100, seq 90 leaves it at
        // 100 and seq 120 moves it to 120, so it never moves backwards.
        val current = queries.selectCursor().executeAsOneOrNull() ?: 0L
        if (serverSeq > current) queries.upsertCursor(serverSeq)
    }

    /** Advances the cursor to [highWaterMark] once the private stream resolves. */
    suspend fun advanceCursorTo(highWaterMark: Long) {
        // The resolved stream is discarded; this call only gates the move, since a resolver
        // exception propagates before the cursor is touched.
        withContext(ioDispatcher) { privateStreamResolver.resolve() }
        // Runs under the write lock but not in an explicit transaction; `advanceCursor` reads and
        // then writes.
        writeLock.withWriteLock { withContext(ioDispatcher) { advanceCursor(highWaterMark) } }
    }

    /**
     * Last-writer-wins apply. Returns false when the winner could not be materialised (a message
     * integrity conflict); nothing is recorded in that case.
     */
    internal fun applyInTransaction(planned: Planned.Apply): Boolean {
        // Called only inside `commit`'s transaction. A false return makes `commit` roll back the
        // whole entry.
        val envelope = planned.envelope
        val entityKey = envelope.entityType.name
        // The entity-state row holds the last winning HLC, its device and a tombstone flag for
        // this entity type and id.
        val state = queries.selectEntityState(entityKey, envelope.entityId).executeAsOneOrNull()
        val incoming = envelope.hlc
        val tombstone = envelope.operation == SyncOperation.TOMBSTONE
        val wins: Boolean
        if (state != null) {
            val existingHlc = HybridLogicalClock(
                state.hlc_wall_millis,
                state.hlc_logical,
                DeviceId(state.hlc_device_id),
            )
            // Possible outcomes: local tombstone with incoming upsert loses; an incoming tombstone
            // always wins, even with an older HLC; two upserts are decided by a strict HLC
            // comparison, so an equal HLC loses.
            wins = when {
                // A tombstone is only displaced by another tombstone.
                state.tombstone && !tombstone -> false
                tombstone -> true
                else -> incoming > existingHlc
            }
            // A losing incoming upsert against live data keeps its value as a conflict copy;
            // nothing is kept when the local row is a tombstone.
            if (!wins && !state.tombstone) {
                recordLosingIncoming(envelope, planned.resource, existingHlc)
            }
        } else {
            // The first envelope seen for an entity always wins.
            wins = true
        }
        var applied = true
        if (wins) {
            // The previous winner's device lets the materialisers tell whether the local value
            // came from another device.
            applied = materialize(envelope, planned.resource, state?.hlc_device_id)
            if (applied) {
                // Entity state changes only when the entry both won and materialised.
                queries.upsertEntityState(
                    entityKey,
                    envelope.entityId,
                    incoming.wallMillis,
                    incoming.logical,
                    incoming.deviceId.value,
                    tombstone,
                    envelope.stream.wireStreamId,
                )
            }
        }
        // Only a failed materialisation gets here; losing entries fall through and return true.
        if (!applied) return false
        // The applied entry is recorded even when the incoming entry lost, so a later copy of it
        // is deduped in `plan`; the HLC is merged in both cases.
        queries.insertAppliedEntry(envelope.authorDeviceId.value, envelope.localSeq, planned.serverSeq)
        mergeHlc(incoming)
        return true
    }

    private fun mergeHlc(remote: HybridLogicalClock) {
        // Only wall time and the logical counter are merged; the remote device id is not passed.
        deviceHlc.merge(remote.wallMillis, remote.logical)
    }

    // --- conflict copies --------------------------------------------------------------------

    private fun recordLosingIncoming(
        envelope: ClientEnvelopeV1,
        resource: DecodedResource,
        winner: HybridLogicalClock,
    ) {
        // A losing brain rename with the same name as the local brain leaves no conflict copy.
        if (resource is DecodedResource.BrainUpsert) {
            val brain = database.brainQueries.selectBrainById(envelope.entityId).executeAsOneOrNull()
            if (brain?.name == resource.dto.name) return
        }
        // Only a brain name or a thread title yields a losing-incoming copy; every other resource
        // returns without one.
        val (field, losingValue) = when (resource) {
            is DecodedResource.BrainUpsert -> "name" to resource.dto.name
            is DecodedResource.ThreadUpsert -> "title" to resource.dto.title
            else -> null
        } ?: return
        insertConflictCopy(envelope, field, losingValue, winner)
        if (resource is DecodedResource.ThreadUpsert) {
            // Threads also keep their losing scope as comma-joined brain ids, e.g. `["a", "b"]`
            // becomes "a,b".
            insertConflictCopy(envelope, "scope", resource.dto.scopeBrainIds.joinToString(","), winner)
        }
    }

    /**
     * The local value lost to the incoming envelope, so that envelope's HLC is stored as the
     * winner.
     */
    private fun recordLosingLocal(envelope: ClientEnvelopeV1, field: String, localValue: String) {
        insertConflictCopy(envelope, field, localValue, envelope.hlc)
    }

    /** True when the value being overwritten was last written by a different device. */
    private fun concurrentOverwrite(previousDeviceId: String?, envelope: ClientEnvelopeV1): Boolean =
        previousDeviceId != null && previousDeviceId != envelope.authorDeviceId.value

    /**
     * Each copy gets a fresh random id and stores the winner's wall time and device, but not its
     * logical counter, plus the local time of recording.
     */
    private fun insertConflictCopy(
        envelope: ClientEnvelopeV1,
        field: String,
        losingValue: String,
        winner: HybridLogicalClock,
    ) {
        queries.insertConflictCopy(
            UUID.randomUUID().toString(),
            envelope.entityType.name,
            envelope.entityId,
            field,
            losingValue,
            winner.wallMillis,
            winner.deviceId.value,
            clock.instant(),
        )
    }

    // --- materialisation (inside phase 2) ---------------------------------------------------

    private fun materialize(
        envelope: ClientEnvelopeV1,
        resource: DecodedResource,
        previousDeviceId: String?,
    ): Boolean = when (resource) {
        is DecodedResource.BrainUpsert -> {
            // Every resource except a message upsert always reports success.
            materializeBrain(envelope, resource.dto, previousDeviceId)
            true
        }
        is DecodedResource.ThreadUpsert -> {
            materializeThread(envelope, resource.dto, previousDeviceId)
            true
        }
        is DecodedResource.TurnUpsert -> {
            materializeTurn(resource.dto)
            true
        }
        is DecodedResource.PiiDictionaryUpsert -> {
            materializePiiDictionaryEntry(envelope, resource.dto)
            true
        }
        // Nothing is written, but the entry still counts as applied.
        DecodedResource.Ignored -> true
        is DecodedResource.MessageUpsert -> materializeMessage(resource.dto)
        DecodedResource.Tombstone -> {
            materializeTombstone(envelope)
            true
        }
    }

    /**
     * A new brain starts unpinned and never opened, with its creation time from the payload and
     * its update time from the local clock.
     */
    private fun materializeBrain(
        envelope: ClientEnvelopeV1,
        dto: BrainResourceV1,
        previousAuthorDeviceId: String?,
    ) {
        val brains = database.brainQueries
        val existing = brains.selectBrainById(dto.brainId).executeAsOneOrNull()
        if (existing == null) {
            brains.insertBrain(
                id = dto.brainId,
                name = dto.name,
                is_pinned = false,
                created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
                updated_at = clock.instant(),
                last_opened_at = null,
            )
        } else {
            // The local name is kept as a conflict copy only when another device wrote the current
            // value and the names differ.
            if (concurrentOverwrite(previousAuthorDeviceId, envelope) && existing.name != dto.name) {
                recordLosingLocal(envelope, "name", existing.name)
            }
            brains.updateBrainName(name = dto.name, updated_at = clock.instant(), id = dto.brainId)
        }
    }

    /**
     * Inserts or retitles the thread, then replaces its brain scope and document filter with the
     * envelope's sets. Brains and documents that do not exist locally are skipped.
     */
    private fun materializeThread(
        envelope: ClientEnvelopeV1,
        dto: ChatThreadResourceV2,
        previousDeviceId: String?,
    ) {
        // Thread timestamps come from the payload, unlike brains, which stamp `updated_at`
        // locally.
        val chat = database.chatQueries
        val existing = chat.selectThreadById(dto.threadId).executeAsOneOrNull()
        if (existing == null) {
            chat.insertThread(
                dto.threadId,
                dto.title,
                Instant.ofEpochMilli(dto.createdAtEpochMillis),
                Instant.ofEpochMilli(dto.updatedAtEpochMillis),
            )
        } else {
            // Same rule as for brains: a differing title overwritten on behalf of another device
            // is kept as a conflict copy.
            if (concurrentOverwrite(previousDeviceId, envelope) && existing.title != dto.title) {
                recordLosingLocal(envelope, "title", existing.title)
            }
            chat.updateThreadTitle(dto.title, Instant.ofEpochMilli(dto.updatedAtEpochMillis), dto.threadId)
        }
        // The scope is replaced wholesale, and each kept brain's position is its index in the
        // envelope. For example, `[b1, missing, b3]` stores b1 at 0 and b3 at 2, leaving a gap.
        chat.deleteThreadBrains(dto.threadId)
        val brains = database.brainQueries
        dto.scopeBrainIds.forEachIndexed { position, brainId ->
            if (brains.selectBrainById(brainId).executeAsOneOrNull() != null) {
                chat.insertThreadBrain(dto.threadId, brainId, position.toLong())
            } else logger.warn("sync_scope_brain_missing", "threadId" to dto.threadId)
        }
        // Pins over brain edges removed above become orphans.
        chat.deleteOrphanPins()
        // The scope kind is written on every thread upsert, new or existing.
        chat.updateThreadScopeKind(dto.scopeKind, dto.threadId)
        val scopeQueries = database.chatScopeQueries
        // The document filter is also replaced wholesale; unknown documents are skipped silently
        // and the remaining ones keep their original indices.
        scopeQueries.deleteThreadDocumentFilter(dto.threadId)
        dto.documentFilter.forEachIndexed { position, documentId ->
            if (database.documentQueries.selectDocumentById(documentId).executeAsOneOrNull() != null) {
                scopeQueries.insertThreadDocumentFilter(dto.threadId, documentId, position.toLong())
            }
        }
    }

    /**
     * Inserts a new turn with its scope and agent state, fills in a missing answer category or
     * check, and updates the status unless that would move a locally terminal turn back to running.
     */
    private fun materializeTurn(dto: ChatTurnResourceV2) {
        // Scope, document filter and manifest are written only when the turn is first inserted;
        // later upserts for the same turn never change them.
        val chat = database.chatQueries
        val existing = chat.selectTurnById(dto.turnId).executeAsOneOrNull()
        if (existing == null) {
            chat.insertTurn(
                id = dto.turnId,
                thread_id = dto.threadId,
                status = dto.status,
                created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
            )
            dto.scope.forEach { scope ->
                chat.insertTurnScope(
                    turn_id = dto.turnId,
                    brain_id = scope.brainId,
                    brain_display_name_snapshot = scope.displayNameSnapshot,
                    position = scope.position.toLong(),
                )
            }
            writeTurnAgentState(dto)
        }
        // An answer category is set at most once. It is written when the incoming turn has one and
        // the local turn has none, which includes a turn inserted just above. The choice set is
        // seeded with it.
        if (dto.answerCategory != null && existing?.answer_category == null) {
            chat.updateTurnAnswerCategory(dto.answerCategory, dto.choiceSetHandle, dto.turnId)
            writeChoiceSet(dto)
        }
        // The answer check follows the same set-once rule.
        if (dto.answerCheck != null && existing?.answer_check == null) {
            chat.updateTurnAnswerCheck(dto.answerCheck, dto.turnId)
        }
        // For example, a local `COMPLETED` turn ignores an incoming `RUNNING` but accepts an
        // incoming `FAILED`. A new or still-running turn always takes the incoming status and
        // completion time.
        val alreadyTerminal = existing != null && existing.status != STATUS_RUNNING
        if (!alreadyTerminal || dto.status != STATUS_RUNNING) {
            chat.updateTurnStatus(
                status = dto.status,
                completed_at = dto.completedAtEpochMillis?.let { Instant.ofEpochMilli(it) },
                id = dto.turnId,
            )
        }
    }

    /** Writes the scope kind, document filter and source manifest of a newly inserted turn. */
    private fun writeTurnAgentState(dto: ChatTurnResourceV2) {
        // Called only right after a turn is inserted, so filter and manifest rows start empty.
        val chat = database.chatQueries
        val scopeQueries = database.chatScopeQueries
        chat.updateTurnScopeKind(
            scope_kind = dto.scopeKind,
            manifest_hash = dto.manifestHash,
            id = dto.turnId,
        )
        dto.documentFilter.forEachIndexed { position, documentId ->
            scopeQueries.insertTurnDocumentFilter(dto.turnId, documentId, position.toLong())
        }
        // Manifest entries are inserted in ascending position order, regardless of their order in
        // the payload.
        dto.manifest.sortedBy { it.position }.forEach { entry ->
            scopeQueries.insertTurnManifestEntry(
                turn_id = dto.turnId,
                position = entry.position.toLong(),
                brain_id = entry.brainId,
                document_id = entry.documentId,
                document_version_id = entry.documentVersionId,
                source_revision_id = entry.sourceRevisionId,
            )
        }
    }

    /** Seeds the turn's choice set from the envelope unless choices already exist. */
    private fun writeChoiceSet(dto: ChatTurnResourceV2) {
        val scopeQueries = database.chatScopeQueries
        // An existing local choice set is never overwritten or merged.
        if (scopeQueries.selectTurnChoices(dto.turnId).executeAsList().isNotEmpty()) return
        dto.choiceSet.sortedBy { it.position }.forEach { choice ->
            scopeQueries.insertTurnChoice(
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

    /**
     * Messages are immutable: an existing message with a different body is an integrity conflict
     * and returns false; an identical one only refreshes its presentation.
     */
    private fun materializeMessage(dto: ChatMessageResourceV2): Boolean {
        // Called only through `materialize`; a false return rolls back the whole entry.
        val chat = database.chatQueries
        // Only content, role, turn and thread are compared; creation time and citations are not.
        chat.selectMessageById(dto.messageId).executeAsOneOrNull()?.let { existing ->
            val sameBody = existing.content == dto.content && existing.role == dto.role &&
                existing.turn_id == dto.turnId && existing.thread_id == dto.threadId
            if (!sameBody) {
                logger.warn("sync_message_integrity_conflict", "messageId" to dto.messageId)
            } else {
                // Presentation is refreshed only for an identical message; on a conflict the
                // transaction is rolled back anyway.
                ChatMessagePresentationSync.apply(database, dto, logger)
            }
            return sameBody
        }
        chat.insertMessage(
            id = dto.messageId,
            thread_id = dto.threadId,
            turn_id = dto.turnId,
            role = dto.role,
            content = dto.content,
            created_at = Instant.ofEpochMilli(dto.createdAtEpochMillis),
        )
        // Citations are inserted in payload order, and each citation's anchors are keyed by
        // message, citation ordinal and occurrence.
        dto.citations.forEach { citation ->
            chat.insertCitation(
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
        // A newly inserted message gets the same presentation step as an identical existing one.
        ChatMessagePresentationSync.apply(database, dto, logger)
        return true
    }

    private fun materializePiiDictionaryEntry(envelope: ClientEnvelopeV1, dto: PiiDictionaryEntryResourceV1) {
        // Returns without writing when the stream is not a brain stream; routing already requires
        // a brain stream for this entity type.
        val brainId = (envelope.stream as? SyncStream.Brain)?.brainId?.value ?: return
        // Entries for a brain that does not exist locally are dropped.
        if (database.brainQueries.selectBrainById(brainId).executeAsOneOrNull() == null) return
        val piiDictionary = database.piiDictionaryQueries
        // Keyed by entry id, so a later winning upsert overwrites the term and category.
        piiDictionary.upsertEntry(
            id = dto.entryId,
            brainId = brainId,
            term = dto.term,
            category = dto.category,
            createdAt = Instant.ofEpochMilli(dto.createdAtEpochMillis),
        )
    }

    /**
     * Deletes the local row for threads, brains, documents and PII entries. A document delete is
     * first remembered with the local time. Any other type changes only the entity state recorded
     * by `applyInTransaction`.
     */
    private fun materializeTombstone(envelope: ClientEnvelopeV1) {
        when (envelope.entityType) {
            SyncEntityType.CHAT_THREAD -> {
                database.chatQueries.deleteThread(envelope.entityId)
            }
            SyncEntityType.BRAIN -> {
                database.brainQueries.deleteBrain(envelope.entityId)
            }
            SyncEntityType.DOCUMENT -> {
                val autoSync = database.autoSyncQueries
                autoSync.rememberDeleteForDocument(clock.instant(), envelope.entityId)
                database.documentQueries.deleteDocument(envelope.entityId)
            }
            SyncEntityType.PII_DICTIONARY_ENTRY -> {
                database.piiDictionaryQueries.deleteEntry(envelope.entityId)
            }
            else -> Unit
        }
    }

    /**
     * The reason strings are stored in pending rows. `STATUS_RUNNING` is compared against turn
     * status strings from both local rows and payloads.
     */
    private companion object {
        const val REASON_KEY = "KEY_MISSING"
        const val REASON_BLOB = "BLOB_DEPENDENCY"
        const val REASON_DEPENDENCY = "DEPENDENCY"
        const val STATUS_RUNNING = "RUNNING"
    }
}
