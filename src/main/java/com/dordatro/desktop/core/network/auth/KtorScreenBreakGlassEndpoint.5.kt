package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    /**
     * Property names become the serialized keys, so renaming any field changes the wire format.
     */
    @Serializable
    private data class CapabilityRequestDto(
        val requestId: String,
        val operationVersion: Long,
        val brainAuthorizationVersion: Long,
        val membershipVersion: Long,
        val deviceAuthorizationVersion: Long,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val contentEpoch: Long,
        val clientTimestampMillis: Long,
        val signature: String,
    )

    /**
     * No property has a default, so a payload missing any key fails to decode. expiresAt stays a
     * String, so its format is not checked here.
     */
    @Serializable
    private data class CapabilityTaskDto(
        val requestId: String,
        val operationId: String,
        val organizationId: String,
        val syncSpaceId: String,
        val brainId: String,
        val targetDeviceId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val contentEpoch: Long,
        val operationVersion: Long,
        val brainAuthorizationVersion: Long,
        val membershipVersion: Long,
        val deviceAuthorizationVersion: Long,
        val expiresAt: String,
    )

}
