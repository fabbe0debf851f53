package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.DeviceStanding
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

class KtorAccountEndpoint : AccountEndpoint {
    private companion object {
        val SERVER_STANDINGS: List<DeviceStanding> = listOf()
    }

    /**
     * Wire body for a claim; callers may omit replaceDeviceId and final, which default to no
     * replacement and not final.
     */
    @Serializable
    private data class ClaimRequestDto(
        val challengeId: String,
        val deviceId: String,
        val nonce: String,
        val clientTimestampMillis: Long,
        val signature: String,
        val replaceDeviceId: String? = null,
        @SerialName("final") val final: Boolean = false,
    )

}
