package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.DeviceStanding
import kotlinx.serialization.Serializable

internal class KtorAccountEndpoint : AccountEndpoint {

    /**
     * purpose and replaceDeviceId default to null, so callers may omit them.
     */
    @Serializable
    private data class ChallengeRequestDto(
        val deviceId: String,
        val displayName: String,
        val platform: String,
        val x25519PublicKey: String,
        val ed25519PublicKey: String,
        val purpose: String? = null,
        val replaceDeviceId: String? = null,
    )

    private companion object {
        /**
         * Built once when the companion initializes, so the severed time stays fixed at five
         * minutes before that moment rather than before each read.
         */
        val SERVER_STANDINGS: List<DeviceStanding> =
            listOf(
                DeviceStanding.Current(subscription = null),
                DeviceStanding.NoAccessOnThisDevice(
                    serverSeveredAtEpochMs = System.currentTimeMillis() - 5 * 60 * 1000,
                ),
            )
    }
}
