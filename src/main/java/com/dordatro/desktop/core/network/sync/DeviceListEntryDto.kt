package com.dordatro.desktop.core.network.sync

import kotlinx.serialization.Serializable

/**
 * Serializable entry of a device list.
 *
 * Each peer's X25519 public key is published through this DTO. Null means
 * the peer did not publish a key for this record.
 */
@Serializable
data class DeviceListEntryDto(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val state: String,
    val isSelf: Boolean,
    val enrollmentId: String? = null,
    val x25519PublicKey: String? = null,
    val ed25519PublicKey: String? = null,
    val ownerPrincipalId: String? = null,
    val authorizationState: String? = null,
    val globalState: String? = null,
    val participationPurpose: String = CONTENT_PURPOSE,
    // Optional enrollment state; KEY_DELIVERY makes a non-content peer a key-wrap target.
    val enrollmentState: String? = null,
    /** Chat-presentation version the peer publishes; null when not published. */
    val chatPresentationVersion: Int? = null,
) {
    /**
     * The peer participates in content.
     */
    val isContentPeer: Boolean
        get() = participationPurpose == CONTENT_PURPOSE

    /**
     * Whether this peer is a key-wrap target: its state is ACTIVE or
     * KEY_DELIVERY, it is a content peer or its enrollment is in
     * KEY_DELIVERY, and the optional global and authorization states are
     * either absent or ACTIVE and ALLOWED respectively.
     */
    fun isKeyWrapTarget(): Boolean =
        (state == ACTIVE_STATE || state == KEY_DELIVERY_STATE) &&
            // Treat KEY_DELIVERY enrollment as enrollment-ready.
            (isContentPeer || enrollmentState == KEY_DELIVERY_STATE) &&
            (globalState == null || globalState == ACTIVE_STATE) &&
            (authorizationState == null || authorizationState == ALLOWED_STATE)

    /**
     * The checks compare these values by exact, case-sensitive string equality, so any other
     * spelling fails isKeyWrapTarget.
     */
    companion object {
        // This is also the default participationPurpose, so an entry that omits the field counts
        // as a content peer.
        const val CONTENT_PURPOSE = "CONTENT"
        // Matched against both state and globalState.
        const val ACTIVE_STATE = "ACTIVE"
        // Matched against both state and enrollmentState.
        const val KEY_DELIVERY_STATE = "KEY_DELIVERY"
        // A null authorizationState passes the same as this value.
        const val ALLOWED_STATE = "ALLOWED"
    }
}
