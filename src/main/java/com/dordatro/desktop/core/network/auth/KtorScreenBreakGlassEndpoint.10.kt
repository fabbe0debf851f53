package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    /**
     * Has no properties, so it serializes as an empty object.
     */
    @Serializable
    private class EmptyDto

    /**
     * Property names are the serialized keys, so renaming one changes the wire format.
     */
    @Serializable
    private data class CurrentWrapDto(
        val operationId: String,
        val brainId: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val contentEpoch: Long,
        val targetDeviceId: String,
        val wrappedContentKey: String,
        val wrapAlgorithmVersion: Int,
        val expiresAt: String,
    )

}
