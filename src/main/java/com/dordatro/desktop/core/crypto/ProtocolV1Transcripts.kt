/*
 * Turns protocol messages and their context into canonical byte sequences, each begun with a label
 * string and written field by field through CanonicalTranscriptWriter in a fixed order. Several
 * functions first reject inputs of the wrong size (32-byte keys, nonces and hashes, and a
 * 1_048_576-byte payload cap) and then chain writer calls and return the bytes. Collection fields
 * are sorted and preceded by a count, so the same values in a different order give identical
 * bytes. The functions share no mutable state.
 */
package com.dordatro.desktop.core.crypto

import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PersonalIdentityId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.BlobReferenceManifestV1
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.domain.sync.ContentRole
import com.dordatro.desktop.core.domain.sync.KeyScope
import com.dordatro.desktop.core.domain.sync.SnapshotDescriptorV1
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.domain.sync.kind
import com.dordatro.desktop.core.domain.sync.wireStreamId
import java.util.UUID

object ProtocolV1Transcripts {
    private const val BYTE_MASK = 0xff
    private const val UUID_BYTES = 16
    private const val UUID_HALF = 8

    /**
     * Both public keys and the nonce must be exactly 32 bytes; any other size makes require throw
     * IllegalArgumentException before any writer is created.
     */
    fun enrollmentVerify(
        newDeviceId: DeviceId,
        newX25519Public: ByteArray,
        newEd25519Public: ByteArray,
        enrollmentNonce: ByteArray,
    ): ByteArray {
        requireKey(newX25519Public)
        requireKey(newEd25519Public)
        requireNonce(enrollmentNonce)
        return CanonicalTranscriptWriter("DORDATRO-DEVICE-VERIFY-V1")
            .u32(1)
            .uuid(newDeviceId)
            .bytes(newX25519Public)
            .bytes(newEd25519Public)
            .bytes(enrollmentNonce)
            .toByteArray()
    }

    /**
     * Runs the same checks as enrollmentVerify, then writes the personal identity, sync space and
     * new device UUIDs in that order; swapping any two of them changes the output.
     */
    fun deviceApproval(
        personalIdentityId: PersonalIdentityId,
        syncSpaceId: SyncSpaceId,
        newDeviceId: DeviceId,
        newX25519Public: ByteArray,
        newEd25519Public: ByteArray,
        enrollmentNonce: ByteArray,
    ): ByteArray {
        requireKey(newX25519Public)
        requireKey(newEd25519Public)
        requireNonce(enrollmentNonce)
        return CanonicalTranscriptWriter("DORDATRO-DEVICE-APPROVE-V1")
            .u32(1).u32(1).u32(1)
            .uuid(personalIdentityId).uuid(syncSpaceId).uuid(newDeviceId)
            .bytes(newX25519Public)
            .bytes(newEd25519Public)
            .bytes(enrollmentNonce)
            .toByteArray()
    }

    /**
     * Uses the same label and field order as deviceApproval; only the first UUID slot differs,
     * holding the organization id in place of the personal identity id.
     */
    fun teamDeviceApproval(
        organizationId: OrganizationId,
        syncSpaceId: SyncSpaceId,
        newDeviceId: DeviceId,
        newX25519Public: ByteArray,
        newEd25519Public: ByteArray,
        enrollmentNonce: ByteArray,
    ): ByteArray {
        requireKey(newX25519Public)
        requireKey(newEd25519Public)
        requireNonce(enrollmentNonce)
        return CanonicalTranscriptWriter("DORDATRO-DEVICE-APPROVE-V1")
            .u32(1).u32(1).u32(1)
            .uuid(organizationId).uuid(syncSpaceId).uuid(newDeviceId)
            .bytes(newX25519Public)
            .bytes(newEd25519Public)
            .bytes(enrollmentNonce)
            .toByteArray()
    }

    /**
     * Only the nonce length is checked here; challengeId is a String passed to the writer's uuid
     * method, and audience is written with string.
     */
    fun sessionChallenge(
        challengeId: String,
        challengeNonce: ByteArray,
        deviceId: DeviceId,
        audience: String,
        clientTimestampMillis: Long,
    ): ByteArray {
        requireNonce(challengeNonce)
        return CanonicalTranscriptWriter("DORDATRO-SESSION-CHALLENGE-V1")
            .u32(1).uuid(challengeId)
            .bytes(challengeNonce)
            .uuid(deviceId).string(audience)
            .i64(clientTimestampMillis)
            .toByteArray()
    }

    /**
     * Both limits are checked before anything is written, so a 1_048_577-byte payload or a 31-byte
     * hash throws at once. The same 1_048_576 cap is passed to the writer again with the payload.
     */
    fun clientEnvelope(envelope: ClientEnvelopeV1): ByteArray {
        require(envelope.payloadCiphertext.size <= 1_048_576) {
            "payload ciphertext exceeds protocol limit"
        }
        require(envelope.ciphertextSha256.size == 32) { "ciphertext hash must be 32 bytes" }
        return CanonicalTranscriptWriter("DORDATRO-SYNC-ENVELOPE-V1")
            .u32(1).u32(1).uuid(envelope.syncSpaceId)
            .enumCode(envelope.stream.kind.code)
            .uuid(envelope.stream.wireStreamId)
            .enumCode(envelope.entityType.code).string(envelope.entityId)
            .enumCode(envelope.operation.code).uuid(envelope.authorDeviceId)
            .i64(envelope.localSeq).i64(envelope.hlc.wallMillis)
            .i64(envelope.hlc.logical).uuid(envelope.hlc.deviceId)
            .i64(envelope.keyEpoch).u32(envelope.resourceVersion)
            .bytes(envelope.payloadCiphertext, 1_048_576)
            .bytes(envelope.ciphertextSha256)
            .toByteArray()
    }

    /**
     * Binds scope code, scope id and epoch to one target device; there are no size checks, and
     * scopeUuid is a String passed to uuid.
     */
    fun keyWrapContext(
        scope: KeyScope,
        scopeUuid: String,
        epoch: KeyEpoch,
        targetDeviceId: DeviceId,
    ): ByteArray =
        CanonicalTranscriptWriter("DORDATRO-KEY-WRAP-V1").u32(1).enumCode(scope.code)
            .uuid(scopeUuid).i64(epoch).uuid(targetDeviceId).toByteArray()

    fun snapshotDescriptor(descriptor: SnapshotDescriptorV1): ByteArray {
        val writer = CanonicalTranscriptWriter("DORDATRO-SNAPSHOT-V1")
            .u32(1).u32(1).uuid(descriptor.syncSpaceId)
            .enumCode(descriptor.stream.kind.code).uuid(descriptor.stream.wireStreamId)
            .i64(descriptor.baseServerSeq).i64(descriptor.resourceCount)
            .uuid(descriptor.snapshotBlobId).i64(descriptor.keyEpoch)
            .bytes(descriptor.ciphertextSha256).i64(descriptor.ciphertextSize)
            .bytes(descriptor.manifestSha256).uuid(descriptor.publisherDeviceId)
        // Sorting the codes makes the output independent of the order of supportedEntityTypes;
        // duplicates are kept, and an empty list writes only a count of 0.
        val codes = descriptor.supportedEntityTypes.map { it.code }.sorted()
        writer.u32(codes.size); codes.forEach(writer::enumCode)
        return writer.toByteArray()
    }

    fun blobManifest(manifest: BlobReferenceManifestV1): ByteArray {
        val writer = CanonicalTranscriptWriter("DORDATRO-BLOB-MANIFEST-V1").u32(1)
            .uuid(manifest.syncSpaceId).enumCode(manifest.stream.kind.code)
            .uuid(manifest.stream.wireStreamId).i64(manifest.baseServerSeq)
        // Ids are deduplicated before the count is taken and then sorted with uuidByteOrder, so
        // ids [b, a, b] write count 2 followed by a, b. An id that UUID.fromString rejects makes
        // the sort throw once it is compared.
        val sorted = manifest.blobIds.map { it.value }.distinct().sortedWith(uuidByteOrder)
        writer.u32(sorted.size); sorted.forEach(writer::uuid)
        return writer.toByteArray()
    }

    /**
     * Writes the same stream, entity, operation, key epoch and resource version fields as
     * clientEnvelope, in the same relative order, without the sync space, author, sequence, hlc or
     * payload fields.
     */
    fun resourceAad(
        stream: SyncStream,
        entityType: SyncEntityType,
        entityId: String,
        operation: SyncOperation,
        keyEpoch: KeyEpoch,
        resourceVersion: Int,
    ): ByteArray =
        CanonicalTranscriptWriter("DORDATRO-RESOURCE-AAD-V1").u32(1)
            .enumCode(stream.kind.code).uuid(stream.wireStreamId)
            .enumCode(entityType.code).string(entityId).enumCode(operation.code)
            .i64(keyEpoch).u32(resourceVersion).toByteArray()

    /**
     * The blob id comes before the stream, so one stream and epoch still give different bytes for
     * each blob.
     */
    fun blobAad(
        blobId: BlobId,
        stream: SyncStream,
        keyEpoch: KeyEpoch,
        contentRole: ContentRole,
        formatVersion: Int,
    ): ByteArray =
        CanonicalTranscriptWriter("DORDATRO-BLOB-AAD-V1").u32(1).uuid(blobId)
            .enumCode(stream.kind.code).uuid(stream.wireStreamId)
            .i64(keyEpoch).enumCode(contentRole.code).u32(formatVersion).toByteArray()

    /**
     * The initiator is written before the target, so swapping the two device ids gives different
     * bytes; requestId is a String passed to uuid.
     */
    fun deviceRevoke(
        syncSpaceId: SyncSpaceId,
        initiatorDeviceId: DeviceId,
        targetDeviceId: DeviceId,
        requestId: String,
        clientTimestampMillis: Long,
    ): ByteArray =
        CanonicalTranscriptWriter("DORDATRO-DEVICE-REVOKE-V1").u32(1).u32(1)
            .uuid(syncSpaceId).uuid(initiatorDeviceId).uuid(targetDeviceId)
            .uuid(requestId).i64(clientTimestampMillis).toByteArray()

    // Orders UUID strings by their big-endian bytes, compared as unsigned values.
    private val uuidByteOrder = Comparator<String> { a, b ->
        val aa = uuidBytes(a); val bb = uuidBytes(b)
        // Masking reads each byte as 0..255: byte 0x80 is -128 as a signed Byte but 128 here, so
        // it sorts after 0x7f. The first differing byte decides the result, and 0 means all 16
        // bytes match. Both strings are reparsed on every comparison.
        repeat(UUID_BYTES) { i -> val left = aa[i].toInt() and BYTE_MASK; val right = bb[i].toInt() and BYTE_MASK; if (left != right) return@Comparator left - right }; 0
    }
    /**
     * With mostSignificantBits 0x0102030405060708, out[0] becomes 0x01 and out[7] becomes 0x08,
     * and the low half fills out[8..15] the same way; ushr keeps sign bits from shifting into
     * later bytes.
     */
    private fun uuidBytes(value: String): ByteArray {
        val uuid = UUID.fromString(value); val out = ByteArray(UUID_BYTES)
        var high = uuid.mostSignificantBits; var low = uuid.leastSignificantBits
        for (i in UUID_HALF - 1 downTo 0) { out[i] = (high and BYTE_MASK.toLong()).toByte(); high = high ushr 8 }
        for (i in UUID_BYTES - 1 downTo UUID_HALF) { out[i] = (low and BYTE_MASK.toLong()).toByte(); low = low ushr 8 }
        return out
    }

    /**
     * Shared by the enrollment and approval transcripts; any length other than 32 throws
     * IllegalArgumentException.
     */
    private fun requireKey(key: ByteArray) {
        require(key.size == 32) { "raw public key must be 32 bytes" }
    }

    private fun requireNonce(nonce: ByteArray) {
        require(nonce.size == 32) { "nonce must be 32 bytes" }
    }
}
