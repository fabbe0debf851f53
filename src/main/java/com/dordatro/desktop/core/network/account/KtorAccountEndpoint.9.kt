package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.DeviceStanding
import kotlinx.serialization.Serializable

class KtorAccountEndpoint : AccountEndpoint {

        /**
         * Private, so this list is built once and read only inside this class. It holds one entry
         * each for CURRENT, ACTIVE and BLOCKED, with the current device first and the only one
         * without a deviceUrl.
         */
        private companion object {
            /**
             * The default server-side standings: this device is `current`, and the
             * other devices we care about are `active` and `blocked`.
             */
            val SERVER_STANDINGS = listOf(
                DeviceStanding(
                    deviceId = "current-device",
                    status = StandingStatus.CURRENT,
                    displayName = "This device",
                    lastSeenAt = "now",
                    deviceUrl = null,
                ),
                DeviceStanding(
                    deviceId = "svr-active",
                    status = StandingStatus.ACTIVE,
                    displayName = "Server active",
                    lastSeenAt = "earlier",
                    deviceUrl = "http://server-active.example:18080",
                ),
                DeviceStanding(
                    deviceId = "svr-blocked",
                    status = StandingStatus.BLOCKED,
                    displayName = "Server blocked",
                    lastSeenAt = "earlier",
                    deviceUrl = "http://server-blocked.example:18080",
                ),
            )
        }

    /**
     * kotlinx.serialization treats only pendingPurchase and trial as optional because they have
     * defaults, so a payload without them decodes with null. A payload missing any other field
     * fails to decode.
     */
    @Serializable
    private data class AccountDto(
        val accountVersion: Int,
        val personalIdentityId: String,
        val syncSpaceId: String,
        val serverTime: String,
        val entitlement: EntitlementDto,
        val pendingPurchase: PendingPurchaseDto? = null,
        val trial: TrialDto? = null,
    )

}
