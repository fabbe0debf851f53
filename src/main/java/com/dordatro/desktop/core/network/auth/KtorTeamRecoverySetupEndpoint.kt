/*
 * Registers a team's recovery public key with the server and maps the reply into the domain
 * result. `setup` converts the hex key id to base64url and builds a JSON request body. It posts
 * that body through `TeamSetupWire.send`, authorised by the setup capability. It then decodes the
 * reply with `TeamSetupWire.decode` and wraps it in `TeamRecoverySetupResult`. Both wire calls get
 * the same logger and operation label.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamRecoverySetupEndpoint
import com.dordatro.desktop.core.auth.team.TeamRecoverySetupRequest
import com.dordatro.desktop.core.auth.team.TeamRecoverySetupResult
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.Serializable

/**
 * [TeamRecoverySetupEndpoint] backed by Ktor: `POST /v1/team/recovery/setup` with the setup capability as
 * `Authorization: Bearer`.
 */
public class KtorTeamRecoverySetupEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamRecoverySetupEndpoint {
    /**
     * The request always sets `acknowledgedDisclosure` to true, whatever the caller passed.
     */
    override suspend fun setup(request: TeamRecoverySetupRequest): TeamRecoverySetupResult {
        // The key id arrives as hex; the wire expects it base64url-encoded.
        val wireKeyId = TeamSetupWire.base64Url.encodeToString(hexToBytes(request.publicInfo.keyId.value))
        // Whatever `send` returns is handed to `decode` as the response body.
        val responseBody = TeamSetupWire.send(logger, OP_SETUP) {
            httpClient.post("${baseUrl}/v1/team/recovery/setup") {
                header("Authorization", "Bearer ${request.setupCapability.token}")
                contentType(ContentType.Application.Json)
                setBody(
                    TeamSetupWire.json.encodeToString(
                        SetupRequestDto.serializer(),
                        SetupRequestDto(
                            recoveryPublicKey = TeamSetupWire.base64Url.encodeToString(request.publicInfo.publicKey),
                            recoveryKeyVersion = request.recoveryKeyVersion,
                            recoveryKeyId = wireKeyId,
                            acknowledgedDisclosure = true,
                        ),
                    ),
                )
            }
        }
        val dto = TeamSetupWire.decode(logger, OP_SETUP, SetupResponseDto.serializer(), responseBody)
        // Only the organization id is wrapped in a domain type; the provisioning state is passed
        // on as the raw server string.
        return TeamRecoverySetupResult(
            organizationId = OrganizationId(dto.organizationId),
            provisioningState = dto.provisioningState,
            recoveryKeyVersion = dto.recoveryKeyVersion,
        )
    }

    /**
     * Reads two hex characters per byte, so "0aff" gives the bytes 10 and -1 (255 narrowed by
     * `toByte`). An empty string gives an empty array. With an odd length the last character is
     * dropped. A non-hex pair throws `NumberFormatException`.
     */
    private fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { idx -> hex.substring(idx * 2, idx * 2 + 2).toInt(HEX_RADIX).toByte() }

    private companion object {
        const val OP_SETUP: String = "recovery_setup"
        const val HEX_RADIX: Int = 16
    }

    /**
     * The property names become the JSON keys, so renaming one changes the wire format.
     */
    @Serializable
    private data class SetupRequestDto(
        val recoveryPublicKey: String,
        val recoveryKeyVersion: Long,
        val recoveryKeyId: String,
        val acknowledgedDisclosure: Boolean,
    )

    @Serializable
    private data class SetupResponseDto(
        val organizationId: String,
        val provisioningState: String,
        val recoveryKeyVersion: Long,
    )
}
