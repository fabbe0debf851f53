package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

public class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    /**
     * Property names are the serialized keys; with no defaults, any missing key makes decoding
     * fail.
     */
    @Serializable
    private data class ReadyDto(
        val operationId: String,
        val brainId: String,
        val state: String,
        val operationVersion: Long,
        val replayed: Boolean,
    )

    /**
     * Renaming a property changes its encoded key.
     */
    @Serializable
    private data class RequestDto(
        val requestId: String,
        val reasonCode: String,
        val expectedBrainAuthorizationVersion: Long,
    )
}
