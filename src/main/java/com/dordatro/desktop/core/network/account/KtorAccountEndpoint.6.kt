package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.AccountTrial
import com.dordatro.desktop.core.billing.ClaimTarget
import com.dordatro.desktop.core.billing.ControlRegistration
import com.dordatro.desktop.core.billing.RegistrationProof
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.Base64
import kotlinx.serialization.json.Json

/** Encapsulated HTTP contract for account, registration, trial, and challenge operations. */
class KtorAccountEndpoint(
    private val httpClient: HttpClient,
    private val json: Json,
    private val base64Url: Base64.Encoder,
) : AccountEndpoint {

    override suspend fun commitClaim(
        bearer: String,
        proof: RegistrationProof,
        target: ClaimTarget,
    ): ControlRegistration {
        // The same operation label goes to send and decode, so both steps of one call report under
        // one name.
        val body = send("device_claim_commit") {
            httpClient.post(url("/v1/account/personal/devices/claim")) {
                bearer(bearer)
                contentType(ContentType.Application.Json)
                // The nonce and signature are byte arrays, so they are turned into text with the
                // injected Base64 encoder before JSON encoding. ClaimRequestDto takes its
                // arguments by position, so this order must match its constructor.
                setBody(
                    json.encodeToString(
                        ClaimRequestDto.serializer(),
                        ClaimRequestDto(
                            proof.challengeId,
                            proof.deviceId,
                            base64Url.encodeToString(proof.nonce),
                            proof.clientTimestampMillis,
                            base64Url.encodeToString(proof.signature),
                            target.replaceDeviceId,
                            target.final,
                        ),
                    ),
                )
            }
        }
        val dto = decode("device_claim_commit", RegistrationDto.serializer(), body)
        // Fields are passed by position, so a reorder in ControlRegistration's constructor would
        // silently swap these string values.
        return ControlRegistration(
            dto.personalIdentityId,
            dto.syncSpaceId,
            dto.deviceId,
            dto.participationPurpose,
        )
    }

    override suspend fun startTrial(bearer: String, deviceId: String): AccountTrial =
        toDomain(
            decode(
                "start_trial",
                TrialDto.serializer(),
                send("start_trial") {
                    httpClient.post(url("/v1/account/personal/trial")) {
                        bearer(bearer)
                        contentType(ContentType.Application.Json)
                        setBody(
                            json.encodeToString(
                                TrialRequestDto.serializer(),
                                TrialRequestDto(deviceId),
                            ),
                        )
                    }
                },
            ),
            "start_trial",
        )
}
