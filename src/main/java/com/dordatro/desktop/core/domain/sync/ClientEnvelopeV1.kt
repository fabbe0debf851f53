package com.dordatro.desktop.core.domain.sync

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.SyncSpaceId

/**
 * Client envelope v1: the routing fields of a sync operation together with its encrypted payload and the
 * SHA-256 of that ciphertext.
 */
class ClientEnvelopeV1(
    val syncSpaceId: SyncSpaceId,
    val stream: SyncStream,
    val entityType: SyncEntityType,
    val entityId: String,
    val operation: SyncOperation,
    val authorDeviceId: DeviceId,
    val localSeq: Long,
    val hlc: HybridLogicalClock,
    val keyEpoch: KeyEpoch,
    val resourceVersion: Int,
    val payloadCiphertext: ByteArray,
    val ciphertextSha256: ByteArray,
) {
    init {
        // Local sequence numbers start at 1; zero or a negative value throws
        // IllegalArgumentException when the envelope is built.
        require(localSeq >= 1) { "localSeq must be >= 1" }
    }
}
