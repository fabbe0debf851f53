package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.DeviceStanding
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import kotlinx.serialization.Serializable

/**
 * Without an explicit engine, each instance creates its own CIO engine.
 */
internal class KtorAccountEndpoint(
    private val baseUrl: String,
    private val engine: HttpClientEngine = CIO.create(),
) : AccountEndpoint {

    @Serializable
    private data class DevicesDto(
        val devicesVersion: Int, val serverTime: String,
        val limit: Int, val used: Int,
        val moves: MovesDto, val devices: List<DeviceDto>,
        val self: SelfDto,
    )
    private companion object {
        val SERVER_STANDINGS = listOf(
            DeviceStanding.Master, DeviceStanding.Active, DeviceStanding.Relegated,
        )
    }
}
