/*
 * Turns a pulled wire envelope into a domain envelope. It parses the string fields into numbers,
 * enum codes and id wrappers, maps the stream kind to a stream variant, and Base64url-decodes the
 * ciphertext and its hash. Bad input yields null instead of a thrown error.
 */
package com.dordatro.desktop.core.network.sync

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.ClientEnvelopeV1
import com.dordatro.desktop.core.domain.sync.HybridLogicalClock
import com.dordatro.desktop.core.domain.sync.StreamKind
import com.dordatro.desktop.core.domain.sync.SyncEntityType
import com.dordatro.desktop.core.domain.sync.SyncOperation
import com.dordatro.desktop.core.domain.sync.SyncStream

import java.util.Base64

/**
 * Builds a domain [ClientEnvelopeV1] from a pulled wire envelope. This is a *structural* decode only:
 * its encrypted payload is never decrypted. Returns null when any field fails to parse.
 */
fun EnvelopeWireDto.toDomainEnvelope(): ClientEnvelopeV1? {
    // Each code lookup gives null for an unknown code, and the elvis return abandons the whole
    // conversion.
    val kind = StreamKind.fromCode(streamKind) ?: return null
    val entityType = SyncEntityType.fromCode(entityType) ?: return null
    val operation = SyncOperation.fromCode(operation) ?: return null
    // Must parse and be at least 1: "0", "-5" or "abc" all give null.
    val localSeq = localSeq.toLongOrNull()?.takeIf { it >= 1L } ?: return null
    // The wall clock and logical counter only need to parse, so negative values pass through.
    val hlcWall = hlcWallMillis.toLongOrNull() ?: return null
    val hlcLogical = hlcLogical.toLongOrNull() ?: return null
    // Same rule as localSeq: the epoch must be at least 1.
    val keyEpoch = keyEpoch.toLongOrNull()?.takeIf { it >= 1L } ?: return null
    // The when covers all three kinds. streamId is ignored for ACCOUNT_PRIVATE and wrapped as a
    // principal or brain id otherwise.
    val stream = when (kind) {
        StreamKind.ACCOUNT_PRIVATE -> SyncStream.AccountPrivate
        StreamKind.MEMBER_PRIVATE -> SyncStream.MemberPrivate(PrincipalId(streamId))
        StreamKind.BRAIN -> SyncStream.Brain(BrainId(streamId))
    }
    // Uses the URL-safe alphabet, so standard '+' or '/' characters make decode throw
    // IllegalArgumentException.
    val decoder = Base64.getUrlDecoder()
    return try {
        // Building the envelope inside the try means any IllegalArgumentException raised here,
        // including from decoding, becomes null.
        ClientEnvelopeV1(
            syncSpaceId = SyncSpaceId(syncSpaceId),
            stream = stream,
            entityType = entityType,
            entityId = entityId,
            operation = operation,
            authorDeviceId = DeviceId(authorDeviceId),
            localSeq = localSeq,
            hlc = HybridLogicalClock(hlcWall, hlcLogical, DeviceId(hlcDeviceId)),
            keyEpoch = KeyEpoch(keyEpoch),
            resourceVersion = resourceVersion,
            payloadCiphertext = decoder.decode(payloadCiphertext),
            ciphertextSha256 = decoder.decode(ciphertextSha256),
        )
    } catch (_: IllegalArgumentException) {
        // Other exception types are not caught and reach the caller.
        null
    }
}
