package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.DeviceStanding
import kotlinx.serialization.Serializable

// This file is part 15 of 25 of the class KtorAccountEndpoint. It shows a slice of that class: a private
// companion object that exposes the server standings, and a serializable private device record.
// Members declared in other parts and used here:
//   private val SERVER_STANDINGS: List<DeviceStanding>
class KtorAccountEndpoint(
) : AccountEndpoint {
    /**
     * Being private, anything declared here is reachable only from inside KtorAccountEndpoint, so
     * code that holds just an AccountEndpoint cannot depend on it.
     */
    private companion object {
    }

    /** The wire shape of one device on the account. */
    @Serializable
    private data class DeviceDto(
        val deviceId: String,
        val displayName: String,
        val platform: String,
        val state: String,
        val replaceable: Boolean,
        val registeredAt: String,
        val isSelf: Boolean,
    )
}
