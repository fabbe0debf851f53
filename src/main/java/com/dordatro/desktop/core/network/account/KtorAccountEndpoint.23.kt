package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import kotlinx.serialization.Serializable

class KtorAccountEndpoint : AccountEndpoint {

    private companion object

    /**
     * When a response omits them, both lists decode as empty and accountEpoch decodes as null.
     */
    @Serializable private data class StartOverDto(
        val syncSpaceId: String,
        val deviceId: String,
        val removedDeviceIds: List<String> = emptyList(),
        val cancelledJoinDeviceIds: List<String> = emptyList(),
        val accountEpoch: String? = null,
    )

}
