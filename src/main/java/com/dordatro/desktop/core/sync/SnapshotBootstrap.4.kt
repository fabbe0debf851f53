package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.Ed25519
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.domain.ids.BlobId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.BlobReferenceManifestV1
import com.dordatro.desktop.core.domain.sync.SnapshotDescriptorV1
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.network.sync.SnapshotDescriptorDto
import com.dordatro.desktop.core.sync.dto.BrainResourceV1
import com.dordatro.desktop.core.sync.dto.ChatMessageResourceV2
import com.dordatro.desktop.core.sync.dto.ChatThreadResourceV2
import com.dordatro.desktop.core.sync.dto.ChatTurnResourceV2
import com.dordatro.desktop.core.sync.dto.DocumentResourceV1
import com.dordatro.desktop.core.sync.dto.DocumentVersionResourceV1
import com.dordatro.desktop.core.sync.dto.PiiDictionaryEntryResourceV1
import com.dordatro.desktop.core.sync.dto.SnapshotResourceV1
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Verifies snapshot descriptors and ciphertext and decodes snapshot resources.
 */
class SnapshotBootstrap(
    private val peerDirectory: PeerDeviceDirectory,
) {
    // Stands in for entity types whose payload is reserved and not decoded.
    private object ReservedResource

    private fun decodeResource(stream: SyncStream, resource: SnapshotResourceV1): DecodedSnapshotResource {
        // An unknown type code is reported as PROTOCOL_TOO_NEW rather than as an invalid snapshot.
        val entityType = SyncEntityType.fromCode(resource.entityType)
            ?: throw SyncException(SyncErrorCode.PROTOCOL_TOO_NEW, "unknown snapshot entity type (Update required)")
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
        require(versionSupported(entityType, resource.resourceVersion)) {
            "unsupported snapshot resource version"
        }
        require(
            resource.operation == SyncOperation.UPSERT.code ||
                resource.operation == SyncOperation.TOMBSTONE.code,
        ) { "invalid snapshot resource operation" }
        // A tombstone carries no payload and yields a null decoded value.
        if (resource.operation == SyncOperation.TOMBSTONE.code) {
            require(resource.payload.isBlank()) { "snapshot tombstone carries a payload" }
            return DecodedSnapshotResource(stream, resource, entityType, null)
        }
        // The URL-safe decoder throws IllegalArgumentException on standard Base64 characters such
        // as '+' or '/'.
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
            // Unreachable, because the routing check rejects MESSAGE_CITATION on every stream.
            SyncEntityType.MESSAGE_CITATION -> error("citations travel inside messages")
        }
        val decodedId = when (decoded) {
            is BrainResourceV1 -> decoded.brainId
            is DocumentResourceV1 -> decoded.documentId
            is DocumentVersionResourceV1 -> decoded.versionId
            is PiiDictionaryEntryResourceV1 -> decoded.entryId
            is ChatThreadResourceV2 -> decoded.threadId
            is ChatTurnResourceV2 -> decoded.turnId
            is ChatMessageResourceV2 -> decoded.messageId
            // Reserved payloads are not decoded, so the id check passes by taking the resource's
            // own id.
            ReservedResource -> resource.entityId
            else -> error("unsupported snapshot resource")
        }
        require(decodedId == resource.entityId) { "snapshot entity id does not match payload" }
        if (decoded is BrainResourceV1) {
            // The cast cannot fail: the routing check above only admits BRAIN and DOCUMENT
            // resources on a Brain stream.
            require(decoded.brainId == (stream as SyncStream.Brain).brainId.value) {
                "snapshot Brain identity does not match stream"
            }
        }
        if (decoded is DocumentResourceV1) {
            require(decoded.brainId == (stream as SyncStream.Brain).brainId.value) {
                "snapshot document belongs to another Brain stream"
            }
        }
        return DecodedSnapshotResource(stream, resource, entityType, decoded)
    }

    /** Private streams named by the descriptor must be the caller's own private stream. */
    private fun decodeStream(dto: SnapshotDescriptorDto, privateStream: SyncStream): SyncStream {
        val stream = when (dto.streamKind) {
            "ACCOUNT_PRIVATE" -> {
                // The account-private stream is only accepted with the all-zero UUID as its id.
                // Member and Brain streams below reject that same id.
                if (dto.streamId != "00000000-0000-0000-0000-000000000000") {
                    invalidSnapshotStream()
                }
                SyncStream.AccountPrivate
            }
            "MEMBER_PRIVATE" -> {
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
        // Brain streams may be named by any descriptor, but an account-private or member-private
        // stream must equal the caller's own private stream, so one principal's private snapshot
        // cannot be applied to another's.
        if (stream !is SyncStream.Brain && stream != privateStream) {
            throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot private stream ownership mismatch")
        }
        return stream
    }

    private fun invalidSnapshotStream(): Nothing =
        throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "invalid snapshot stream")

    private fun verifyDescriptor(
        spaceId: String,
        stream: SyncStream,
        dto: SnapshotDescriptorDto,
    ) {
        requireCanonicalUuid(dto.publisherDeviceId, "snapshot publisher")
        requireCanonicalUuid(dto.snapshotBlobId, "snapshot blob")
        // toLong throws NumberFormatException on non-numeric text before the range check runs.
        val baseServerSeq = dto.baseServerSeq.toLong()
        val resourceCount = dto.resourceCount.toLong()
        val keyEpoch = dto.keyEpoch.toLong()
        val ciphertextSize = dto.ciphertextSize.toLong()
        require(
            baseServerSeq >= 0L &&
                resourceCount >= 0L &&
                keyEpoch > 0L &&
                ciphertextSize >= 0L,
        ) { "snapshot numeric field is out of range" }
        val publisher = DeviceId(dto.publisherDeviceId)
        // Member-private snapshots must be published by a device of the stream's owner principal.
        if (stream is SyncStream.MemberPrivate) {
            // Ownership is checked before the key lookup, so a known device of another principal
            // still fails with ENVELOPE_INVALID.
            if (peerDirectory.ownerPrincipalId(stream, publisher) != stream.principalId) {
                throw SyncException(
                    SyncErrorCode.ENVELOPE_INVALID,
                    "member-private snapshot publisher ownership mismatch",
                )
            }
        }
        // A publisher with no key for this stream is reported as DEVICE_NOT_APPROVED.
        val publicKey = peerDirectory.ed25519PublicKey(stream, publisher)
            ?: throw SyncException(SyncErrorCode.DEVICE_NOT_APPROVED, "unknown snapshot publisher")
        val ciphertextSha = Base64.getUrlDecoder().decode(dto.ciphertextSha256)
        val manifestSha = Base64.getUrlDecoder().decode(dto.manifestSha256)
        val signature = Base64.getUrlDecoder().decode(dto.signature)
        // 32 bytes is a SHA-256 digest and 64 bytes an Ed25519 signature, so truncated or padded
        // values fail here rather than in verification.
        require(ciphertextSha.size == 32 && manifestSha.size == 32 && signature.size == 64) {
            "snapshot cryptographic field has invalid size"
        }
        // Duplicates are rejected before toSet collapses them, otherwise a manifest listing a blob
        // twice would still hash equal to the deduplicated set.
        require(dto.manifestBlobIds.distinct().size == dto.manifestBlobIds.size) {
            "snapshot manifest contains duplicates"
        }
        val manifestBlobIds = dto.manifestBlobIds.map { blobId ->
            requireCanonicalUuid(blobId, "snapshot manifest blob")
            BlobId(blobId)
        }.toSet()
        val computedManifestSha = MessageDigest.getInstance("SHA-256").digest(
            ProtocolV1Transcripts.blobManifest(
                BlobReferenceManifestV1(
                    spaceId = spaceId,
                    stream = stream,
                    baseServerSeq = baseServerSeq,
                    blobIds = manifestBlobIds,
                ),
            ),
        )
        // MessageDigest.isEqual compares in time independent of where the bytes first differ.
        require(MessageDigest.isEqual(computedManifestSha, manifestSha)) {
            "snapshot manifest hash mismatch"
        }
        // Every supported entity type code must be known before the signed descriptor is rebuilt.
        require(dto.supportedEntityTypes.all { SyncEntityType.fromCode(it) != null }) {
            "snapshot supported entity type is unknown"
        }
        // mapNotNull drops nothing here, since the check above rejected every unknown code.
        val supported = dto.supportedEntityTypes.mapNotNull { SyncEntityType.fromCode(it) }.toSet()
        val descriptor = SnapshotDescriptorV1(
            spaceId = spaceId,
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
        val signingInput = ProtocolV1Transcripts.snapshotDescriptor(descriptor)
        // The signature is checked over a descriptor rebuilt from the parsed fields, so every
        // field used after this point is bound to the publisher's key.
        if (!Ed25519.verify(publicKey, signingInput, signature)) {
            throw SyncException(SyncErrorCode.ENVELOPE_SIGNATURE_INVALID, "snapshot descriptor signature invalid")
        }
    }

    /**
     * UUID.fromString also accepts non-canonical forms with short groups, so the round-trip
     * comparison rejects anything that does not print back as the same text, ignoring letter case.
     * Malformed text throws IllegalArgumentException from fromString.
     */
    private fun requireCanonicalUuid(value: String, field: String) {
        val parsed = UUID.fromString(value)
        require(parsed.toString().equals(value, ignoreCase = true)) {
            "$field is not a canonical UUID"
        }
    }

    private fun verifyCiphertext(dto: SnapshotDescriptorDto, ciphertextBlob: ByteArray) {
        // Parsed once only to turn bad text into a SyncException instead of NumberFormatException.
        dto.ciphertextSize.toLongOrNull()
            ?: throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot ciphertext size is invalid")
        // The size is compared before hashing, so a blob of the wrong length is never digested.
        if (ciphertextBlob.size.toLong() != dto.ciphertextSize.toLong()) {
            throw SyncException(
                SyncErrorCode.ENVELOPE_INVALID,
                "snapshot ciphertext size mismatch",
            )
        }
        // Unlike verifyDescriptor, a bad hash encoding is wrapped as ENVELOPE_INVALID. A decoded
        // value of the wrong length simply fails the comparison below.
        val expectedCiphertextSha = try {
            Base64.getUrlDecoder().decode(dto.ciphertextSha256)
        } catch (error: IllegalArgumentException) {
            throw SyncException(
                SyncErrorCode.ENVELOPE_INVALID,
                "snapshot ciphertext hash is invalid",
                error,
            )
        }
        val actualCiphertextSha = MessageDigest.getInstance("SHA-256").digest(ciphertextBlob)
        if (!MessageDigest.isEqual(actualCiphertextSha, expectedCiphertextSha)) {
            throw SyncException(SyncErrorCode.ENVELOPE_INVALID, "snapshot ciphertext hash mismatch")
        }
    }

}
