package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.DeviceStanding
import kotlinx.serialization.Serializable

class KtorAccountEndpoint(
) : AccountEndpoint {

    private companion object {
        // Device standings as reported by the server.
        val SERVER_STANDINGS: List<DeviceStanding> = listOf(
            DeviceStanding.ACTIVE_DEVICE, DeviceStanding.DEACTIVATED, DeviceStanding.PLAN_REQUIRED,
            DeviceStanding.REMOVED, DeviceStanding.UNLINKED, DeviceStanding.SIGNED_OUT,
            DeviceStanding.FREE_ALREADY_INSTALLED, DeviceStanding.TRIAL_EXHAUSTED,
        )
    }

    @Serializable
    private data class CatalogDto(
        val catalogVersion: Int,
        val currency: String,
        val creditsPerUsd: Long,
        val plans: List<CatalogPlanDto>,
    )
}
