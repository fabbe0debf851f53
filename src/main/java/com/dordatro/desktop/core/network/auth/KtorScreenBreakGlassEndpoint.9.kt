package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.ScreenBreakGlassEndpoint
import kotlinx.serialization.Serializable

/**
 * Implements ScreenBreakGlassEndpoint. The wrap DTO is private, so only this class can build or
 * decode it.
 */
class KtorScreenBreakGlassEndpoint(
) : ScreenBreakGlassEndpoint {

    // Serializable DTO that carries a wrapped content recovery key and its version metadata.
    @Serializable
    private data class ContentRecoveryWrapDto(
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val wrappedKey: String,
        val wrapAlgorithmVersion: Int,
    )

}
