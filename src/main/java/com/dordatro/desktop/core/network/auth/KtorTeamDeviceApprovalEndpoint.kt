/*
 * Implements the team device-approval contract over HTTP with Ktor. Each of the three calls builds
 * one request, runs it through TeamSetupWire.send under its own operation label, and parses the
 * JSON reply with TeamSetupWire.decode. verifyDisplayed and approve return only the server's state
 * string. read turns the enrollment into a TeamPendingDevice whose keys and nonce are decoded from
 * URL-safe Base64. The class holds nothing beyond its constructor values, so it sets no call
 * order; missing fields and bad Base64 raise the exception built by TeamSetupWire.malformed.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamDeviceApprovalEndpoint
import com.dordatro.desktop.core.auth.team.TeamPendingDevice
import com.dordatro.desktop.core.auth.team.TeamPendingDeviceDescription
import com.dordatro.desktop.core.auth.team.TeamPendingDeviceKeys
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import java.util.Base64
import kotlinx.serialization.Serializable

/**
 * Team device-approval endpoint: WorkOS bearer for mark-displayed,
 * Team Control Token for reading the enrollment and SAS approval.
 */
class KtorTeamDeviceApprovalEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamDeviceApprovalEndpoint {
    /**
     * Posts the device id as JSON under the caller's WorkOS bearer and returns the enrollment
     * state from the reply.
     */
    override suspend fun verifyDisplayed(
        workosBearer: String,
        enrollmentId: String,
        deviceId: DeviceId,
    ): String {
        val body = TeamSetupWire.send(logger, OP_VERIFY) {
            httpClient.post("$baseUrl/v1/team/device/enrollments/$enrollmentId/verify") {
                header(HttpHeaders.Authorization, "Bearer $workosBearer")
                contentType(ContentType.Application.Json)
                setBody(TeamSetupWire.json.encodeToString(DeviceRequest.serializer(), DeviceRequest(deviceId.value)))
            }
        }
        return TeamSetupWire.decode(logger, OP_VERIFY, StateDto.serializer(), body).state
    }

    /**
     * Fetches the enrollment with the Team Control Token and requires both the target device and
     * the nonce before building the result.
     */
    override suspend fun read(
        controlToken: TeamControlToken,
        enrollmentId: String,
    ): TeamPendingDevice {
        val body = TeamSetupWire.send(logger, OP_READ) {
            httpClient.get("$baseUrl/v1/team/devices/enrollments/$enrollmentId") {
                header(HttpHeaders.Authorization, "Bearer ${controlToken.token}")
            }
        }
        val dto = TeamSetupWire.decode(logger, OP_READ, EnrollmentDto.serializer(), body)
        // EnrollmentDto defaults targetDevice and nonce to null, so a reply without them still
        // decodes; these checks turn such a reply into a malformed-response error instead of a
        // partial TeamPendingDevice.
        val target = dto.targetDevice ?: throw TeamSetupWire.malformed(logger, OP_READ, "server withheld Team SAS context")
        val nonce = dto.nonce ?: throw TeamSetupWire.malformed(logger, OP_READ, "missing Team SAS nonce")
        // The enrollment id comes from the caller's argument, not from the reply, and the state
        // string is passed through unchanged.
        return TeamPendingDevice(
            enrollmentId = enrollmentId,
            state = dto.state,
            deviceId = DeviceId(target.deviceId),
            description = TeamPendingDeviceDescription(target.displayName, target.platform),
            keys = TeamPendingDeviceKeys(
                x25519PublicKey = decode(target.x25519PublicKey),
                ed25519PublicKey = decode(target.ed25519PublicKey),
            ),
            nonce = decode(nonce),
        )
    }

    override suspend fun approve(
        controlToken: TeamControlToken,
        enrollmentId: String,
        signature: ByteArray,
    ): String {
        val body = TeamSetupWire.send(logger, OP_APPROVE) {
            httpClient.post("$baseUrl/v1/team/devices/enrollments/$enrollmentId/approve-sas") {
                header(HttpHeaders.Authorization, "Bearer ${controlToken.token}")
                contentType(ContentType.Application.Json)
                // The signature is sent as URL-safe Base64 without padding, so 64 signature bytes
                // become 86 characters.
                setBody(
                    TeamSetupWire.json.encodeToString(
                        SignatureDto.serializer(),
                        SignatureDto(Base64.getUrlEncoder().withoutPadding().encodeToString(signature)),
                    ),
                )
            }
        }
        return TeamSetupWire.decode(logger, OP_APPROVE, StateDto.serializer(), body).state
    }

    /**
     * Uses the URL-safe alphabet, so values written with standard '+' or '/' characters are
     * rejected. The IllegalArgumentException becomes a malformed error tagged OP_READ, since read
     * is the only caller.
     */
    private fun decode(value: String): ByteArray = try {
        Base64.getUrlDecoder().decode(value)
    } catch (e: IllegalArgumentException) {
        throw TeamSetupWire.malformed(logger, OP_READ, "malformed Team SAS bytes")
    }

    @Serializable private data class DeviceRequest(val deviceId: String)
    @Serializable private data class SignatureDto(val signature: String)
    @Serializable private data class StateDto(val state: String)
    /**
     * The optional fields let decoding succeed when the server leaves them out; read enforces
     * their presence itself.
     */
    @Serializable private data class EnrollmentDto(
        val state: String,
        val nonce: String? = null,
        val targetDevice: TargetDto? = null,
    )
    @Serializable private data class TargetDto(
        val deviceId: String,
        val displayName: String,
        val platform: String,
        val x25519PublicKey: String,
        val ed25519PublicKey: String,
    )

    /**
     * Operation labels passed to every TeamSetupWire call, so logs and errors name which of the
     * three requests failed.
     */
    private companion object {
        const val OP_VERIFY = "team_enrollment_verify"
        const val OP_READ = "team_enrollment_read"
        const val OP_APPROVE = "team_enrollment_approve_sas"
    }
}
