package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountDevice
import com.dordatro.desktop.core.billing.AccountDeviceState
import com.dordatro.desktop.core.billing.AccountDevices
import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.DeviceMoves
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.billing.ReplacingDevice
import io.ktor.client.HttpClient
import io.ktor.client.request.get

class KtorAccountEndpoint(
    private val httpClient: HttpClient,
) : AccountEndpoint {

    override suspend fun accountDevices(bearer: String, deviceId: String): AccountDevices? {
        val body = try {
            send("account_devices") {
                httpClient.get(url("/v1/account/personal/devices")) {
                    bearer(bearer)
                    url { parameters.append("deviceId", deviceId) }
                }
            }
        } catch (exception: AccountException) {
            // A NOT_FOUND answer becomes a null result, while every other AccountException reaches
            // the caller unchanged.
            return if (exception.code == AccountErrorCode.NOT_FOUND) null else throw exception
        }
        val dto = decode("account_devices", DevicesDto.serializer(), body)
        // Any devicesVersion other than 1 is rejected as malformed, so a body in an unknown layout
        // is never partly read.
        if (dto.devicesVersion != 1) throw malformed("account_devices")
        // A `standing` token this build does not know falls back to UNKNOWN.
        val standing = SERVER_STANDINGS.firstOrNull { it.name == dto.self.standing }
            ?: DeviceStanding.UNKNOWN
        // The replacing device and replacedAt are kept only when standing is REPLACED and are
        // dropped for any other standing, even if the server sends them.
        val replacedBy = dto.self.replacedBy
        // A negative move limit becomes a null limit.
        return AccountDevices(
            serverTime = instant("account_devices", dto.serverTime),
            limit = dto.limit,
            used = dto.used,
            moves = DeviceMoves(
                limit = dto.moves.limit.takeIf { it >= 0 },
                usedInWindow = dto.moves.usedInWindow,
                windowDays = dto.moves.windowDays,
                nextAllowedAt = dto.moves.nextAllowedAt?.let { instant("account_devices", it) },
            ),
            devices = dto.devices.map {
                // An unrecognized state token falls back to UNKNOWN, which can never be
                // replaceable.
                val state = AccountDeviceState.entries.firstOrNull { entry -> entry.name == it.state }
                    ?: AccountDeviceState.UNKNOWN
                AccountDevice(
                    deviceId = it.deviceId,
                    displayName = it.displayName,
                    platform = it.platform,
                    state = state,
                    // Only a device in the AI_ONLY state is ever reported as replaceable.
                    replaceable = it.replaceable && state == AccountDeviceState.AI_ONLY,
                    registeredAt = instant("account_devices", it.registeredAt),
                    isSelf = it.isSelf,
                )
            },
            standing = standing,
            replacingDevice = if (standing == DeviceStanding.REPLACED) {
                replacedBy?.let { ReplacingDevice(it.displayName, it.platform) }
            } else {
                null
            },
            replacedAt = if (standing == DeviceStanding.REPLACED) dto.self.replacedAt?.let { instant("account_devices", it) } else null,
        )
    }

    private companion object {
        // The server standing tokens this build recognizes.
        val SERVER_STANDINGS: List<DeviceStanding> = DeviceStanding.entries
    }
}
