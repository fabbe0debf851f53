package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.ControlRegistration
import com.dordatro.desktop.core.billing.RegistrationProof
import com.dordatro.desktop.core.billing.SyncStartOver
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Implements AccountEndpoint over the given HttpClient. The constructor is internal, so only code
 * in this module creates it and supplies the Json instance and the encoder used for binary proof
 * fields.
 */
class KtorAccountEndpoint internal constructor(
    private val httpClient: HttpClient,
    private val json: Json,
    private val base64Url: Base64.Encoder,
) : AccountEndpoint {
    /**
     * Posts the signed registration proof to the start-over route. Returns the resulting sync
     * space and device ids, plus the device ids removed and the join requests cancelled.
     */
    override suspend fun startSyncOver(
        bearer: String,
        proof: RegistrationProof,
    ): SyncStartOver {
        val raw = send("sync_start_over") {
            httpClient.post(url("/v1/account/personal/sync/start-over")) {
                this.bearer(bearer)
                contentType(ContentType.Application.Json)
                // Nonce and signature bytes are sent as text through the injected encoder, so the
                // receiver must decode them with the matching Base64 variant.
                setBody(
                    json.encodeToString(
                        RegisterRequestDto.serializer(),
                        RegisterRequestDto(
                            challengeId = proof.challengeId,
                            deviceId = proof.deviceId,
                            clientNonceB64 = base64Url.encodeToString(proof.nonce),
                            clientTimestampMillis = proof.clientTimestampMillis,
                            signatureB64 = base64Url.encodeToString(proof.signature),
                        ),
                    ),
                )
            }
        }
        val parsed = decode("sync_start_over", StartOverDto.serializer(), raw)
        return SyncStartOver(
            syncSpaceId = parsed.syncSpaceId,
            deviceId = parsed.deviceId,
            removedDeviceIds = parsed.removedDeviceIds,
            cancelledJoinDeviceIds = parsed.cancelledJoinDeviceIds,
        )
    }

    /**
     * Builds the same request body from the same proof fields as startSyncOver, but sends it to
     * the device register route.
     */
    override suspend fun commitRegistration(
        bearer: String,
        proof: RegistrationProof,
    ): ControlRegistration {
        val raw = send("device_register_commit") {
            httpClient.post(url("/v1/account/personal/devices/register")) {
                this.bearer(bearer)
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        RegisterRequestDto.serializer(),
                        RegisterRequestDto(
                            challengeId = proof.challengeId,
                            deviceId = proof.deviceId,
                            clientNonceB64 = base64Url.encodeToString(proof.nonce),
                            clientTimestampMillis = proof.clientTimestampMillis,
                            signatureB64 = base64Url.encodeToString(proof.signature),
                        ),
                    ),
                )
            }
        }
        val response = decode("device_register_commit", RegistrationDto.serializer(), raw)
        // The response's personalIdentityId becomes identityId; the other fields are copied
        // unchanged.
        return ControlRegistration(
            identityId = response.personalIdentityId,
            syncSpaceId = response.syncSpaceId,
            deviceId = response.deviceId,
            participationPurpose = response.participationPurpose,
        )
    }
}
