/*
 * Lists the devices on a team, along with the caller's role, and allows, blocks or unblocks a
 * single device over HTTP. Every call sends the control token as a bearer header, passes the
 * request through TeamSetupWire.send and turns the JSON reply into private DTOs with
 * TeamSetupWire.decode. Those DTOs are then mapped to the domain types. Each change request echoes
 * the authorization version from the entry passed in; allow also sends that entry's X25519 and
 * Ed25519 public keys. Keys travel as URL-safe Base64 and are held as byte arrays in the domain
 * types.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminEndpoint
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminEntry
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminList
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationResult
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationState
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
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

internal class KtorTeamDeviceAdminEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger
) : TeamDeviceAdminEndpoint {
    /**
     * The reply must carry a role and a devices array; each device is converted by toEntry.
     */
    override suspend fun list(controlToken: TeamControlToken): TeamDeviceAdminList {
        val response = TeamSetupWire.send(logger, OP_LIST) {
            httpClient.get("$baseUrl/v1/team/devices") {
                header(HttpHeaders.Authorization, "Bearer ${controlToken.token}")
            }
        }
        val dto = TeamSetupWire.decode(logger, OP_LIST, ListDto.serializer(), response)
        return TeamDeviceAdminList(
            role = dto.role,
            devices = dto.devices.map { it.toEntry() }
        )
    }

    override suspend fun allowExact(
        controlToken: TeamControlToken,
        target: TeamDeviceAdminEntry
    ): TeamDeviceAuthorizationResult {
        // Both keys must be present on the entry. If either is null, requireNotNull throws
        // IllegalArgumentException before any request is sent.
        val exact = requireNotNull(target.x25519PublicKey) { "approval requires exact X25519 key" }
        val edPublic = requireNotNull(target.ed25519PublicKey) { "approval requires exact Ed25519 key" }
        return change(
            controlToken = controlToken,
            target = target,
            action = "allow",
            requestBody = TeamSetupWire.json.encodeToString(
                ExactChangeDto.serializer(),
                ExactChangeDto(
                    expectedAuthorizationVersion = target.authorizationVersion,
                    expectedX25519PublicKey = exact.encode(),
                    expectedEd25519PublicKey = edPublic.encode()
                )
            )
        )
    }

    override suspend fun block(
        controlToken: TeamControlToken,
        target: TeamDeviceAdminEntry
    ): TeamDeviceAuthorizationResult = change(controlToken, target, "block", target.versionBody())

    override suspend fun unblock(
        controlToken: TeamControlToken,
        target: TeamDeviceAdminEntry
    ): TeamDeviceAuthorizationResult = change(controlToken, target, "unblock", target.versionBody())

    private suspend fun change(
        controlToken: TeamControlToken,
        target: TeamDeviceAdminEntry,
        action: String,
        requestBody: String
    ): TeamDeviceAuthorizationResult {
        // Builds the operation name passed to send and decode, e.g. "team_device_block" for the
        // block action.
        val operation = "team_device_$action"
        val response = TeamSetupWire.send(logger, operation) {
            // The action is the last path segment, so blocking device "d1" posts to
            // $baseUrl/v1/team/devices/d1/block.
            httpClient.post("$baseUrl/v1/team/devices/${target.deviceId.value}/$action") {
                header(HttpHeaders.Authorization, "Bearer ${controlToken.token}")
                contentType(ContentType.Application.Json)
                setBody(requestBody)
            }
        }
        // The returned version and state are those in the reply, not the ones sent.
        val dto = TeamSetupWire.decode(logger, operation, ResultDto.serializer(), response)
        return TeamDeviceAuthorizationResult(
            deviceId = DeviceId(dto.deviceId),
            authorizationState = dto.authorizationState.authorizationState(),
            authorizationVersion = dto.authorizationVersion
        )
    }

    /**
     * A display name that is blank after trimming becomes null, e.g. "  " becomes null and "
     * Laptop " becomes "Laptop". Absent keys stay null; present keys are Base64-decoded, and a bad
     * encoding aborts the whole mapping.
     */
    private fun DeviceDto.toEntry(): TeamDeviceAdminEntry =
        TeamDeviceAdminEntry(
            deviceId = DeviceId(deviceId),
            authorizationState = authorizationState.authorizationState(),
            authorizationVersion = authorizationVersion,
            enrollmentState = enrollmentState,
            globalState = globalState,
            ownerPrincipalId = ownerPrincipalId?.let(::PrincipalId),
            isSelf = isSelf,
            enrollmentId = enrollmentId,
            displayName = displayName?.trim()?.takeIf(String::isNotEmpty),
            x25519PublicKey = x25519PublicKey?.decode(),
            ed25519PublicKey = ed25519PublicKey?.decode()
        )

    /**
     * Compares the wire string case-sensitively with the enum constant names. Any value that
     * matches none of them throws the malformed-response error instead of falling back to a
     * default.
     */
    private fun String.authorizationState(): TeamDeviceAuthorizationState =
        TeamDeviceAuthorizationState.entries.firstOrNull { it.name == this }
            ?: throw TeamSetupWire.malformed(logger, OP_LIST, "unknown Team authorization state")

    /**
     * Java's URL decoder signals bad characters or a bad length with IllegalArgumentException,
     * which is rethrown as a malformed-response error.
     */
    private fun String.decode(): ByteArray = try {
        Base64.getUrlDecoder().decode(this)
    } catch (_: IllegalArgumentException) { throw TeamSetupWire.malformed(logger, OP_LIST, "malformed Team device public key") }

    /**
     * Without padding, a 32-byte key encodes to 43 characters instead of 44 ending in "=".
     */
    private fun ByteArray.encode(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)
    /**
     * Block and unblock send only the expected version, so these requests carry no key data.
     */
    private fun TeamDeviceAdminEntry.versionBody(): String = TeamSetupWire.json.encodeToString(VersionDto.serializer(),VersionDto(authorizationVersion))

    @Serializable private data class ListDto(val role: String, val devices: List<DeviceDto>)

    /**
     * The serializer requires every field without a default; the nullable ones may be left out of
     * the JSON.
     */
    @Serializable private data class DeviceDto(
        val deviceId: String, val authorizationState: String, val authorizationVersion: Long,
        val enrollmentState: String, val globalState: String,
        val ownerPrincipalId: String? = null, val isSelf: Boolean, val enrollmentId: String? = null, val displayName: String? = null,
        val x25519PublicKey: String? = null, val ed25519PublicKey: String? = null
    )

    /**
     * Reports the device's state and version after the server applied the change.
     */
    @Serializable private data class ResultDto(val deviceId: String, val authorizationState: String, val authorizationVersion: Long)
    /**
     * Allow's body: the version and both keys, copied from the entry passed to allowExact and
     * encoded as above.
     */
    @Serializable private data class ExactChangeDto(
        val expectedAuthorizationVersion: Long,
        val expectedX25519PublicKey: String,
        val expectedEd25519PublicKey: String
    )

    @Serializable private data class VersionDto(val expectedAuthorizationVersion: Long)
    /**
     * Besides naming the list request, this value is passed to the malformed errors raised by the
     * state and key helpers.
     */
    private companion object { const val OP_LIST = "team_device_list" }
}
