package com.dordatro.desktop.core.network.auth

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

@StabilityInferred(parameters = 0)
class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    /**
     * Property names become the serialized keys, so renaming one changes the payload format;
     * expiresAt stays a plain string and is never parsed here.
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
