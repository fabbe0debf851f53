/*
 * Collects the version numbers, labels, audience strings and size limits of sync protocol version
 * 1.
 */
package com.dordatro.desktop.core.crypto

object ProtocolV1 {
    const val PROTOCOL_VERSION = 1
    const val ENVELOPE_VERSION = 1
    const val TRANSCRIPT_VERSION = 1
    const val WRAP_ALGORITHM_VERSION = 1
    const val SNAPSHOT_VERSION = 1
    const val MANIFEST_VERSION = 1
    const val SAS_VERSION = 1

    const val LABEL_DEVICE_VERIFY = "DORDATRO-DEVICE-VERIFY-V1"
    const val LABEL_DEVICE_APPROVE = "DORDATRO-DEVICE-APPROVE-V1"
    const val LABEL_SESSION_CHALLENGE = "DORDATRO-SESSION-CHALLENGE-V1"
    const val LABEL_SYNC_ENVELOPE = "DORDATRO-SYNC-ENVELOPE-V1"
    const val LABEL_KEY_WRAP = "DORDATRO-KEY-WRAP-V1"
    const val LABEL_SNAPSHOT = "DORDATRO-SNAPSHOT-V1"
    const val LABEL_BLOB_MANIFEST = "DORDATRO-BLOB-MANIFEST-V1"
    const val LABEL_RESOURCE_AAD = "DORDATRO-RESOURCE-AAD-V1"
    const val LABEL_BLOB_AAD = "DORDATRO-BLOB-AAD-V1"
    const val LABEL_DEVICE_REVOKE = "DORDATRO-DEVICE-REVOKE-V1"

    const val AUDIENCE_CONTROL = "dordatro-control-v1"
    const val AUDIENCE_SYNC = "dordatro-sync-v1"

    const val NONCE_BYTES = 32
    const val RAW_PUBLIC_KEY_BYTES = 32
    const val SHA256_BYTES = 32
    const val AES_GCM_NONCE_BYTES = 12
    /**
     * 1 shl 20 is 1,048,576 bytes.
     */
    const val MAX_PAYLOAD_CIPHERTEXT_BYTES = 1 shl 20
    const val MAX_ENTITY_ID_BYTES = 128
    const val PUSH_BATCH_MAX_ENVELOPES = 64
    /**
     * 200 shl 10 is 204,800 bytes.
     */
    const val MAX_PUSH_BODY_BYTES = 200 shl 10
    /**
     * 100L shl 20 is 104,857,600 bytes, typed as Long.
     */
    const val MAX_BLOB_BYTES = 100L shl 20
    const val PULL_PAGE_DEFAULT = 128
    const val PULL_PAGE_MAX = 256
}
