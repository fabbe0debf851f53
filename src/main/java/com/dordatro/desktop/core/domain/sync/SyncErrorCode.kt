/*
 * Enumerates the sync failure kinds, each tagged with whether retrying the same request may
 * succeed. fromWire decodes a received error name into an entry, and SyncException carries an
 * entry and exposes its flag.
 */
package com.dordatro.desktop.core.domain.sync

// Sync error codes, matched by name on the wire; unknown names map to UNKNOWN. `retryable` means
// "the same request may succeed later unchanged".
enum class SyncErrorCode(val retryable: Boolean) {
    /**
     * Only these three entries are retryable; every other entry, including UNKNOWN, is marked as
     * failing again if the request is unchanged.
     */
    NETWORK_UNAVAILABLE(retryable = true),
    SERVER_UNAVAILABLE(retryable = true),
    RATE_LIMITED(retryable = true),
    TOKEN_INVALID(retryable = false),
    TOKEN_EXPIRED(retryable = false),
    SYNC_CAPABILITY_INVALID(retryable = false),
    SYNC_CAPABILITY_EXPIRED(retryable = false),
    AUTHZ_VERSION_STALE(retryable = false),
    DEVICE_REVOKED(retryable = false),
    DEVICE_NOT_APPROVED(retryable = false),
    DEVICE_IDENTITY_COPIED(retryable = false),
    BLOB_TOO_LARGE(retryable = false),
    ENTITLEMENT_INACTIVE(retryable = false),
    ACCOUNT_SIGNED_OUT(retryable = false),
    PLAN_UPGRADE_REQUIRED(retryable = false),
    ENROLLMENT_STATE_INVALID(retryable = false),
    SYNC_ALREADY_ENABLED(retryable = false),
    PROTOCOL_TOO_OLD(retryable = false),
    PROTOCOL_TOO_NEW(retryable = false),
    ENVELOPE_INVALID(retryable = false),
    ENVELOPE_SIGNATURE_INVALID(retryable = false),
    RESOURCE_VERSION_UNSUPPORTED(retryable = false),
    ENVELOPE_FORBIDDEN(retryable = false),
    IDEMPOTENCY_CONFLICT(retryable = false),
    EPOCH_STALE(retryable = false),
    EPOCH_UNKNOWN(retryable = false),
    KEY_WRAP_MISSING(retryable = false),
    DECRYPT_FAILED(retryable = false),
    LOCAL_DATABASE_FAILURE(retryable = false),
    SECRET_STORE_FAILURE(retryable = false),
    EMBEDDING_MODEL_UNAVAILABLE(retryable = false),
    REQUEST_INVALID(retryable = false),
    DEVICE_STATE_INVALID(retryable = false),
    ENROLLMENT_NONCE_USED(retryable = false),
    KEY_WRAP_INVALID(retryable = false),
    LAST_DEVICE_REVOCATION_BLOCKED(retryable = false),
    CURSOR_INVALID(retryable = false),
    BRAIN_ACCESS_PENDING(retryable = false),
    BRAIN_ACCESS_ENDED(retryable = false),
    /**
     * Fallback for null or unrecognized names, so such errors report not retryable.
     */
    UNKNOWN(retryable = false),
    /**
     * The lone semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive on the constant name, so "rate_limited" and null
         * both yield UNKNOWN.
         */
        fun fromWire(code: String?): SyncErrorCode = entries.firstOrNull { it.name == code } ?: UNKNOWN
    }
}
