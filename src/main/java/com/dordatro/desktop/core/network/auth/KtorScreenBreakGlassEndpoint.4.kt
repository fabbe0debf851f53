package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

/**
 * [ScreenBreakGlassEndpoint] implemented over Ktor.
 */
class KtorScreenBreakGlassEndpoint : ScreenBreakGlassEndpoint {

    /** Capability grant with its lifetime, protocol version, operation, brain and permissions. */
    @Serializable
    private data class CapabilityDto(
        val capability: String,
        val expiresInSeconds: Long,
        val protocolVersion: Int,
        val operationId: String,
        val brainId: String,
        val permissions: List<String>,
    )

}
