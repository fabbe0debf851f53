package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.AesGcmCodec
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.database.DatabaseWriteLock
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.domain.sync.HybridLogicalClock
import com.dordatro.desktop.core.domain.sync.OutboxStatus
import com.dordatro.desktop.core.domain.sync.StreamKind
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.kind
import com.dordatro.desktop.core.domain.sync.wireStreamId
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.EnvelopeWireDto
import com.dordatro.desktop.core.network.sync.KtorSyncClient
import com.dordatro.desktop.core.network.sync.PushRequestDto
import com.dordatro.desktop.core.network.sync.SyncSessionProvider
import com.dordatro.desktop.core.network.sync.TransportPushResult
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.Sync_outbox
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Drains the [Sync_outbox] to the sync service. It encrypts each row under the stream's current
 * key, signs the envelope with the device identity, pushes a batch, and settles rows from the
 * per-envelope acks.
 *
 * Crypto, signing, and outbox writes run on [ioDispatcher] under the write lock; the batch is
 * handed to the network only after the write lock is released.
 */
class OutboxPusher(
    internal val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val writeLock: DatabaseWriteLock,
    private val ioDispatcher: CoroutineDispatcher,
    private val keyManager: KeyManager,
    private val identityStore: DeviceIdentityStore,
    private val sessionProvider: SyncSessionProvider,
    private val client: KtorSyncClient,
    private val logger: Logger,
    /** Provisions a missing brain stream key when its outbox batch is about to drain. */
    private val brainKeyProvisioner: BrainKeyProvisioner? = null,
    /** Size ceiling for one batch; oversized rows retire to the dead-letter state. */
    private val maxBatchBytes: Int = 200 * 1024,
) {
    internal val queries get() = database.workspaceSyncQueries
    /**
     * Unknown keys are ignored when persisted envelopes are decoded for resend.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val codec = AesGcmCodec()
    /**
     * Wire binary fields use URL-safe Base64 with no padding.
     */
    private val base64 = Base64.getUrlEncoder().withoutPadding()

    sealed interface Outcome {
        data object Idle : Outcome
        data class Pushed(val delivered: Int) : Outcome
        data class Failed(val code: SyncErrorCode) : Outcome
    }

    /** Marks rows left `IN_FLIGHT` by a crash as `READY` again, resuming their original envelope. */
    suspend fun recoverInterrupted() = writeLock.withWriteLock {
        withContext(ioDispatcher) {
            // Only the first 1024 IN_FLIGHT rows are reset per call.
            queries.selectOutboxByStatus("IN_FLIGHT", 1024).executeAsList().forEach { row ->
                queries.updateOutboxStatus("READY", row.local_seq)
            }
        }
    }

    /**
     * Drains the outbox until it is empty, the transport defers, or a terminal error occurs. A
     * batch that was truncated by its encoded-size budget rolls straight into the next one
     * within the same pass — otherwise a large backlog would advance one batch per wake-up.
     *
     * A batch that renumbered conflicting rows continues the loop so the renumbered rows drain
     * with fresh, higher sequence numbers, up to [MAX_RENUMBER_PASSES] times.
     */
    suspend fun pushOnce(): Outcome {
        var deliveredBefore = 0
        // A pass that did only retirement work must still tell its scheduler to keep draining
        // instead of returning to Idle.
        var progressed = false
        var renumberPasses = 0
        while (true) {
            when (val batch = pushBatch()) {
                is Batch.RowRetired -> {
                    deliveredBefore += batch.delivered
                    progressed = true
                }
                is Batch.More -> {
                    deliveredBefore += batch.delivered
                    progressed = true
                }
                is Batch.Renumbered -> {
                    deliveredBefore += batch.delivered
                    progressed = true
                    // Repeated renumbering must not pin the worker in an endless pass.
                    renumberPasses += 1
                    // With a limit of 3, the third renumbering pass in one call ends it as a
                    // failure, even though rows were delivered.
                    if (renumberPasses >= MAX_RENUMBER_PASSES) {
                        return Outcome.Failed(SyncErrorCode.IDEMPOTENCY_CONFLICT)
                    }
                }
                is Batch.Settled -> return combined(batch.outcome, deliveredBefore, progressed)
            }
        }
    }

    private fun combined(outcome: Outcome, deliveredBefore: Int, progressed: Boolean): Outcome =
        when (outcome) {
            is Outcome.Pushed -> Outcome.Pushed(deliveredBefore + outcome.delivered)
            // Idle after earlier batches delivered or retired rows is reported as Pushed, so the
            // scheduler keeps draining.
            Outcome.Idle -> if (progressed) Outcome.Pushed(deliveredBefore) else Outcome.Idle
            is Outcome.Failed -> outcome
        }

    private suspend fun pushBatch(): Batch {
        try {
            provisionMissingBrainKeys()
        } catch (e: SyncException) {
            logger.warn("brain_key_provision_failed", "code" to e.code.name)
            return Batch.Settled(Outcome.Failed(e.code))
        }
        val prepared = try {
            writeLock.withWriteLock {
                withContext(ioDispatcher) { prepareBatch() }
            }
        } catch (e: SyncException) {
            logger.warn("sync_prepare_failed", "code" to e.code.name)
            return Batch.Settled(Outcome.Failed(e.code))
        } ?: return Batch.Settled(Outcome.Idle)
        // The first row always fits an empty batch, so an empty list here means every scanned row
        // was oversized and retired. More(0) keeps the loop scanning.
        if (prepared.envelopes.isEmpty()) return Batch.More(0) // only oversized rows were retired
        return try {
            // The capability is fetched only after the write lock has been released.
            val capability = sessionProvider.capability()
            when (
                val result = client.push(
                    capability,
                    PushRequestDto(prepared.envelopes),
                )
            ) {
                is TransportPushResult.Success -> {
                    val settled = settle(result.accepted.map { it.localSeq }, prepared, rejection = null)
                    // A truncated success continues the loop; only an untruncated one ends the
                    // pass.
                    if (prepared.truncated) Batch.More(settled.delivered) else Batch.Settled(settled.outcome)
                }
                is TransportPushResult.Rejected -> {
                    val settled = settle(result.accepted.map { it.localSeq }, prepared, result)
                    // A retired row is checked before renumbering, so a batch that both retires
                    // and conflicts keeps draining as RowRetired.
                    if (settled.rowRetired) {
                        Batch.RowRetired(settled.delivered)
                    } else if (result.code == SyncErrorCode.IDEMPOTENCY_CONFLICT && settled.renumbered > 0) {
                        Batch.Renumbered(settled.delivered)
                    } else {
                        Batch.Settled(handleRejection(result, prepared))
                    }
                }
            }
        } catch (e: SyncException) {
            // Transport/codec failure: nothing for this batch was acknowledged — revert to READY
            // so nothing is stranded IN_FLIGHT.
            revertToReady(prepared.localSeqs)
            // Dropping the session makes the next attempt obtain a fresh capability.
            if (isCredentialRefresh(e.code)) sessionProvider.invalidate()
            logger.warn("sync_push_failed", "code" to e.code.name, "batch" to prepared.localSeqs.size)
            Batch.Settled(Outcome.Failed(e.code))
        }
    }

    /**
     * Provisions a stream key for any keyless brain stream whose ready outbox rows are about to
     * drain, so the batch does not fail for want of that key.
     */
    private suspend fun provisionMissingBrainKeys() {
        val provisioner = brainKeyProvisioner ?: return
        val missing = withContext(ioDispatcher) {
            val mode = SyncMode.fromStorage(
                globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()?.mode,
            )
            // Without enabled sync no key is provisioned, matching prepareBatch, which builds
            // nothing in that case.
            if (mode != SyncMode.ENABLED) {
                return@withContext emptyList()
            }
            // Only keyless brains with ready rows are worth a request.
            queries.selectOutboxByStatus("READY", 64).executeAsList()
                .filter { it.stream_kind == "BRAIN" }
                .map { it.stream_id }
                .distinct()
                .map { SyncStream.Brain(BrainId(it)) }
                .filter { keyManager.currentEpoch(it) == null }
        }
        // Runs outside the write lock. A throw stops provisioning the remaining brains and fails
        // the whole pass.
        missing.forEach { provisioner.provision(it) }
    }

    /**
     * Builds the next batch of ready rows and marks them `IN_FLIGHT`, returning it to hand to the
     * network once the write lock is released.
     *
     * Returns null when sync is disabled, not paired, or nothing is pending. Batch construction is
     * capped by [maxBatchBytes] post-encryption: an envelope larger than the ceiling retires to
     * `TERMINAL_FAILURE` instead of being sent, so it cannot block the outbox, and an overflow
     * truncates the batch so [pushOnce] can drain the rest.
     */
    internal fun prepareBatch(): PreparedBatch? {
        val profile = globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOneOrNull()
            ?: return null
        val mode = SyncMode.fromStorage(profile.mode)
        if (mode != SyncMode.ENABLED) return null
        val spaceId = profile.sync_space_id ?: return null
        val deviceId = identityStore.current()?.deviceId?.value ?: return null
        // At most 64 rows are considered per batch, whatever the byte budget.
        val rows = queries.selectOutboxByStatus("READY", 64).executeAsList()
        if (rows.isEmpty()) return null
        val envelopes = ArrayList<EnvelopeWireDto>(rows.size)
        val seqs = ArrayList<Long>(rows.size)
        var bytes = 0
        var truncated = false
        // If a row throws, for example KEY_WRAP_MISSING, the whole scan rolls back. Earlier rows
        // then keep their READY status and no envelope is persisted.
        database.transaction {
            for (row in rows) {
                // Rows already carrying a persisted envelope are resent verbatim, never
                // re-encrypted.
                val envelope = row.encrypted_envelope?.let {
                    json.decodeFromString(EnvelopeWireDto.serializer(), it)
                } ?: buildAndPersistEnvelope(row, SyncSpaceId(spaceId), DeviceId(deviceId))
                // The size is the character length of the JSON encoding, the same form that is
                // persisted.
                val size = json.encodeToString(EnvelopeWireDto.serializer(), envelope).length
                if (size > maxBatchBytes) {
                    // Dead-letter the single envelope: no future drain can ever deliver it.
                    queries.updateOutboxStatus("TERMINAL_FAILURE", row.local_seq)
                    logger.warn(
                        "sync_envelope_too_large",
                        "entityType" to row.entity_type,
                        "bytes" to size,
                    )
                    continue
                }
                // The oversized check above guarantees each envelope alone fits, so this only
                // trips once the batch already holds at least one.
                if (bytes + size > maxBatchBytes) {
                    truncated = true
                    break
                }
                bytes += size
                envelopes += envelope
                seqs += row.local_seq
                // IN_FLIGHT is set inside the transaction, so a crash before commit leaves rows
                // READY. Rows left IN_FLIGHT after commit are reset by recoverInterrupted.
                queries.updateOutboxStatus("IN_FLIGHT", row.local_seq)
            }
        }
        return PreparedBatch(envelopes, seqs, truncated)
    }

    private fun buildAndPersistEnvelope(row: Sync_outbox, spaceId: SyncSpaceId, deviceId: DeviceId): EnvelopeWireDto {
        val stream = when (StreamKind.valueOf(row.stream_kind)) {
            StreamKind.ACCOUNT_PRIVATE -> SyncStream.AccountPrivate
            StreamKind.MEMBER_PRIVATE -> SyncStream.MemberPrivate(PrincipalId(row.stream_id))
            StreamKind.BRAIN -> SyncStream.Brain(BrainId(row.stream_id))
        }
        val entityType = SyncEntityType.valueOf(row.entity_type)
        val operation = SyncOperation.valueOf(row.operation)
        val epoch = keyManager.currentEpoch(stream)
            ?: throw SyncException(SyncErrorCode.KEY_WRAP_MISSING, "no current key for stream")
        val resourceVersion = row.resource_version.toInt()
        // With AES-GCM, decryption fails unless the same stream, entity, operation, epoch and
        // version are supplied. The ciphertext cannot be replayed under another resource.
        val aad = ProtocolV1Transcripts.resourceAad(
            stream, entityType, row.entity_id, operation, epoch, resourceVersion,
        )
        val ciphertext = codec.encrypt(keyManager.keyFor(stream, epoch), row.payload, aad)
        // blobRef is the SHA-256 of the ciphertext, not of the plaintext payload.
        val blobRef = MessageDigest.getInstance("SHA-256").digest(ciphertext)
        val unsigned = ClientEnvelopeV1(
            syncSpaceId = spaceId, stream = stream, entityType = entityType,
            entityId = row.entity_id, operation = operation,
            authorDeviceId = deviceId, localSeq = row.local_seq,
            hlc = HybridLogicalClock(row.hlc_wall_millis, row.hlc_logical, deviceId),
            keyEpoch = epoch, resourceVersion = resourceVersion,
            payloadCiphertext = ciphertext, ciphertextSha256 = blobRef,
        )
        // The signature covers localSeq among the other fields, so a renumbered row needs a new
        // envelope.
        val signature = identityStore.sign(ProtocolV1Transcripts.clientEnvelope(unsigned))
        val wire = EnvelopeWireDto(
            envelopeVersion = 1,
            protocolVersion = 1,
            syncSpaceId = spaceId.value,
            streamKind = stream.kind.code,
            streamId = stream.wireStreamId,
            entityType = entityType.code,
            entityId = row.entity_id,
            operation = operation.code,
            authorDeviceId = deviceId.value,
            localSeq = row.local_seq.toString(),
            hlcWallMillis = row.hlc_wall_millis.toString(),
            hlcLogical = row.hlc_logical.toString(),
            hlcDeviceId = deviceId.value,
            keyEpoch = epoch.value.toString(),
            resourceVersion = row.resource_version.toInt(),
            payloadCiphertext = base64.encodeToString(ciphertext),
            ciphertextSha256 = base64.encodeToString(blobRef),
            signature = base64.encodeToString(signature),
        )
        // Persist the envelope so a later drain resends these exact bytes instead of
        // re-encrypting the row.
        queries.setOutboxEnvelope(json.encodeToString(EnvelopeWireDto.serializer(), wire), row.local_seq)
        return wire
    }

    /**
     * Records the accepted acks, then retires ONLY the attributed terminal row. Every acknowledged
     * row becomes `DELIVERED`; a per-envelope failure that names its `localSeq` with a row-terminal
     * code moves that row to `TERMINAL_FAILURE`; every other row returns to `READY`, its envelope
     * retained for an identical resend. An idempotency conflict renumbers the refused rows.
     */
    private suspend fun settle(
        acknowledgedLocalSeqs: List<String>,
        prepared: PreparedBatch,
        rejection: TransportPushResult.Rejected?,
    ): Settlement {
        // Acks whose localSeq does not parse as a number are dropped and never mark a row
        // delivered.
        val delivered = acknowledgedLocalSeqs.mapNotNull { it.toLongOrNull() }.toSet()
        var terminalIndex: Int? = null
        var renumbered = 0
        writeLock.withWriteLock {
            withContext(ioDispatcher) {
                database.transaction {
                    // Statuses land first, so renumbering only moves rows that remain undelivered.
                    prepared.localSeqs.forEachIndexed { index, seq ->
                        val status = settledStatus(seq, delivered, rejection)
                        // failedLocalSeq names at most one row and sequence numbers in a batch are
                        // distinct, so at most one index is recorded.
                        if (status == OutboxStatus.TERMINAL_FAILURE) terminalIndex = index
                        queries.updateOutboxStatus(status.name, seq)
                    }
                    // Runs in the same transaction as the status updates, so a failure leaves
                    // neither statuses nor renumbering half-applied.
                    if (rejection != null && rejection.code == SyncErrorCode.IDEMPOTENCY_CONFLICT) {
                        renumbered = renumberRefused(rejection, prepared)
                    }
                }
            }
        }
        if (rejection == null) logger.info("sync_push_delivered", "count" to delivered.size)
        // Copied to a val so the null check smart-casts; the var is captured by the lambda above.
        val retiredIndex = terminalIndex
        if (retiredIndex != null && rejection != null) {
            logRetired(rejection.code, prepared.envelopes[retiredIndex])
        }
        return Settlement(delivered = delivered.size, rowRetired = retiredIndex != null, renumbered = renumbered)
    }

    /**
     * Renumbers all undelivered outbox rows past the refused sequence number (or the server's
     * plausible floor) and the local high-water, preserving their relative order. A row retired
     * to `TERMINAL_FAILURE` comes back as `READY`. Returns the renumbered row count.
     */
    internal fun renumberRefused(
        rejection: TransportPushResult.Rejected,
        prepared: PreparedBatch,
    ): Int {
        // Renumber only when the refused sequence parses and belongs to this batch. A conflict
        // naming some other row leaves the outbox untouched and returns 0.
        val failed = rejection.failedLocalSeq?.toLongOrNull() ?: return 0
        if (failed !in prepared.localSeqs) return 0
        val localMax = queries.selectMaxOutboxSeq().executeAsOne().max_seq ?: 0L
        val floor = acceptedFloor(failed, rejection.authorMaxLocalSeq?.toLongOrNull(), localMax)
        // Renumbering starts above both the floor and the local high-water, so new numbers never
        // collide with existing rows. For example, refused 40, plausible server floor 55 and local
        // max 50 give next = 56; an untrusted floor with local max 50 gives 51.
        var next = maxOf(floor, localMax) + 1
        // No room left below the sequence cap: renumber nothing.
        val rows = if (next > MAX_LOCAL_SEQ) {
            emptyList()
        } else {
            queries.selectUndeliveredOutbox().executeAsList()
        }
        for (row in rows) {
            // The row is deleted and then re-inserted under the new number with the same payload,
            // HLC and creation time. No persisted envelope is passed on; the old one was signed
            // over the old localSeq.
            queries.deleteOutboxRow(row.local_seq)
            queries.insertOutboxWithSeq(
                next, row.entity_type, row.entity_id, row.operation, row.stream_kind,
                row.stream_id, row.resource_version, row.payload, row.hlc_wall_millis,
                row.hlc_logical,
                if (row.status == "TERMINAL_FAILURE") {
                    "READY"
                } else {
                    row.status
                },
                row.depends_on_blob_ids,
                row.created_at,
            )
            next += 1
        }
        if (rows.isNotEmpty()) {
            logger.info("sync_outbox_renumbered", "count" to rows.size, "floor" to floor)
        }
        return rows.size
    }

    /**
     * Returns the server's floor for the refused author, but only when it is plausible: at least
     * the refused sequence and no more than [FLOOR_WINDOW] above the local high-water (capped at
     * [MAX_LOCAL_SEQ]). Otherwise the refused sequence itself is used.
     */
    private fun acceptedFloor(failed: Long, serverFloor: Long?, localMax: Long): Long {
        // Capped so that a plausible floor can never exceed the renumbering limit.
        val plausibleCeiling = minOf(MAX_LOCAL_SEQ, localMax + FLOOR_WINDOW)
        // The floor must lie between the refused sequence and localMax + FLOOR_WINDOW. For
        // example, refused 40 with floor 30 is rejected (below refused). With local max 50, a
        // floor of 2_000_000 is rejected (above 1_000_050). In both cases 40 is used.
        val trusted = serverFloor != null && failed <= serverFloor && serverFloor <= plausibleCeiling
        if (serverFloor != null && !trusted) {
            logger.warn("sync_floor_rejected", "floor" to serverFloor, "failed" to failed)
        }
        return if (trusted) serverFloor else failed
    }

    /**
     * The status a row settles to after a push. Acknowledged rows complete. The row named by a
     * non-retryable, row-terminal ([isRowTerminal]) rejection retires to
     * [OutboxStatus.TERMINAL_FAILURE]. Every other row retries.
     */
    internal fun settledStatus(
        localSeq: Long,
        accepted: Set<Long>,
        rejection: TransportPushResult.Rejected?,
    ): OutboxStatus = when {
        localSeq in accepted -> OutboxStatus.DELIVERED
        // The rejection names the row as a string, so it is compared against the decimal text of
        // the sequence. Retryable codes never retire a row, even when attributed.
        rejection != null && rejection.failedLocalSeq == localSeq.toString() &&
            !rejection.code.retryable && isRowTerminal(rejection.code) -> OutboxStatus.TERMINAL_FAILURE
        else -> OutboxStatus.READY
    }

    private fun logRetired(code: SyncErrorCode, envelope: EnvelopeWireDto) {
        val name = if (code == SyncErrorCode.ENVELOPE_FORBIDDEN) {
            "sync_envelope_forbidden"
        } else {
            "sync_outbox_row_retired"
        }
        logger.warn(
            name,
            "code" to code.name,
            "entityType" to (SyncEntityType.entries.firstOrNull { it.code == envelope.entityType }?.name ?: "?"),
            "operation" to (SyncOperation.entries.firstOrNull { it.code == envelope.operation }?.name ?: "?"),
        )
    }

    private suspend fun handleRejection(
        rejection: TransportPushResult.Rejected,
        prepared: PreparedBatch,
    ): Outcome {
        // Only a credential-refresh code drops the session ([isCredentialRefresh]).
        if (isCredentialRefresh(rejection.code)) {
            sessionProvider.invalidate()
        }
        logger.warn("sync_push_rejected", "code" to rejection.code.name,
            "accepted" to rejection.accepted.size, "batch" to prepared.localSeqs.size)
        return Outcome.Failed(rejection.code)
    }

    /** Returns the rows of a batch that failed in transport to `READY`. */
    private suspend fun revertToReady(localSeqs: List<Long>) = writeLock.withWriteLock {
        withContext(ioDispatcher) {
            // All rows of the batch revert together or not at all.
            queries.transaction {
                localSeqs.forEach { seq -> queries.updateOutboxStatus("READY", seq) }
            }
        }
    }

    private fun isRowTerminal(code: SyncErrorCode): Boolean = when (code) {
        SyncErrorCode.ENVELOPE_INVALID,
        SyncErrorCode.ENVELOPE_SIGNATURE_INVALID,
        SyncErrorCode.ENVELOPE_FORBIDDEN -> true
        else -> false
    }

    private fun isCredentialRefresh(code: SyncErrorCode): Boolean = when (code) {
        SyncErrorCode.SYNC_CAPABILITY_EXPIRED,
        SyncErrorCode.SYNC_CAPABILITY_INVALID,
        SyncErrorCode.AUTHZ_VERSION_STALE,
        SyncErrorCode.TOKEN_EXPIRED -> true
        else -> false
    }

    /** Rows sealed and ready for the network, captured in the prepare phase. */
    internal class PreparedBatch(
        val envelopes: List<EnvelopeWireDto>,
        val localSeqs: List<Long>,
        /** True when the size budget stopped the scan — more ready rows remain. */
        val truncated: Boolean = false,
    )

    private class Settlement(val delivered: Int, val rowRetired: Boolean, val renumbered: Int = 0) {
        /**
         * Always Pushed, even for zero delivered rows.
         */
        val outcome: Outcome get() = Outcome.Pushed(delivered)
    }

    /** One network pass's result as seen by the [pushOnce] drain loop. */
    private sealed interface Batch {
        data class Settled(val outcome: Outcome) : Batch
        /** An attributed row-terminal failure retired a row ([Settlement.rowRetired]) — keep draining. */
        data class RowRetired(val delivered: Int) : Batch
        /** An idempotency conflict renumbered refused rows ([Settlement.renumbered]) — drain them. */
        data class Renumbered(val delivered: Int) : Batch
        /** The size budget truncated the batch — more ready rows remain. */
        data class More(val delivered: Int) : Batch
    }

    private companion object {
        /** Highest local sequence number a row may be renumbered to. */
        const val MAX_LOCAL_SEQ: Long = 999_999_999_999_999_999L
        /** Largest plausible distance of the server's floor above this device's own high-water. */
        const val FLOOR_WINDOW: Long = 1_000_000L
        const val MAX_RENUMBER_PASSES: Int = 3
    }
}
