package com.dordatro.desktop.core.domain.sync

/**
 * Client envelope v1: the routing fields of a sync operation together with its encrypted payload and the
 * SHA-256 of that ciphertext.
 */
class ClientEnvelopeV1(
    val syncSpaceId: String,
    val stream: SyncStream,
    val entityType: SyncEntityType,
    val entityId: String,
    val operation: SyncOperation,
    val authorDeviceId: String,
    val localSeq: Long,
    val hlc: HybridLogicalClock,
    val keyEpoch: Long,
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
