package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.DeviceStanding
import kotlinx.serialization.Serializable

internal class KtorAccountEndpoint(
    private val backupClient: BackupApiClient,
) : AccountEndpoint {

    /**
     * Fields with defaults may be missing from the response; kotlinx.serialization then decodes
     * them as null or an empty capability list, while the other three fields are required.
     */
    @Serializable
    private data class EligibilityDto(
        val eligibilityVersion: Int,
        val serverTime: String,
        val eligible: Boolean,
        val reason: String? = null,
        val validUntil: String? = null,
        val capabilities: List<String> = emptyList(),
    )

    private companion object {
        val SERVER_STANDINGS: List<DeviceStanding> = listOf(
            DeviceStanding.ACTIVE,
            DeviceStanding.PAST_DUE,
            DeviceStanding.CANCELED,
            DeviceStanding.FORBIDDEN,
            DeviceStanding.UNKNOWN,
        )
    }
}
