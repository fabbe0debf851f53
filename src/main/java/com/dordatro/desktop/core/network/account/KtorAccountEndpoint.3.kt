package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.ClaimTarget
import com.dordatro.desktop.core.billing.PurchaseState
import com.dordatro.desktop.core.billing.RegistrationChallenge
import com.dordatro.desktop.core.billing.RegistrationDevice
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import java.util.Base64
import kotlinx.serialization.json.Json

internal class KtorAccountEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val json: Json,
) : AccountEndpoint {

    // Public keys are sent as URL-safe base64.
    private val base64Url: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

    override suspend fun purchaseState(bearer: String, intentId: String): PurchaseState {
        val body = send("purchase_state") {
            // The intent id is path-encoded so a '/' or '?' in it cannot change the request path.
            httpClient.get(url("/v1/account/personal/purchase-intents/" + intentId.encodeURLPathPart())) {
                this.bearer(bearer)
            }
        }
        // The wire state string is mapped to PurchaseState here.
        return purchaseState(decode("purchase_state", PurchaseDto.serializer(), body).state)
    }

    /**
     * A claim turns the request into a CLAIM challenge carrying the claim's replaceDeviceId.
     * Without a claim, both purpose and replaceDeviceId are sent as null.
     */
    override suspend fun registrationChallenge(
        bearer: String,
        device: RegistrationDevice,
        claim: ClaimTarget?,
    ): RegistrationChallenge =
        challenge(bearer, device, purpose = claim?.let { "CLAIM" }, replaceDeviceId = claim?.replaceDeviceId)

    /**
     * START_OVER never names a device to replace.
     */
    override suspend fun startOverChallenge(
        bearer: String,
        device: RegistrationDevice,
    ): RegistrationChallenge = challenge(bearer, device, purpose = "START_OVER", replaceDeviceId = null)

    private suspend fun challenge(
        bearer: String,
        device: RegistrationDevice,
        purpose: String?,
        replaceDeviceId: String?,
    ): RegistrationChallenge {
        val body = send("device_register_challenge") {
            httpClient.post(url("/v1/account/personal/devices/challenge")) {
                this.bearer(bearer)
                contentType(ContentType.Application.Json)
                // Keys are encoded without padding, so a 32-byte key becomes 43 characters rather
                // than 44.
                setBody(
                    json.encodeToString(
                        ChallengeRequestDto.serializer(),
                        ChallengeRequestDto(
                            deviceId = device.deviceId,
                            displayName = device.displayName,
                            platform = device.platform,
                            x25519PublicKey = base64Url.encodeToString(device.x25519PublicKey),
                            ed25519PublicKey = base64Url.encodeToString(device.ed25519PublicKey),
                            purpose = purpose,
                            replaceDeviceId = replaceDeviceId,
                        ),
                    ),
                )
            }
        }
        val dto = decode("device_register_challenge", ChallengeDto.serializer(), body)
        // The nonce is decoded with the URL-safe alphabet. A base64 error is rethrown through
        // malformed() under the same operation label, so it reports like a bad response body.
        val nonceBytes = runCatching { Base64.getUrlDecoder().decode(dto.nonce) }
            .getOrElse { throw malformed("device_register_challenge", it) }
        return RegistrationChallenge(
            challengeId = dto.challengeId,
            nonce = nonceBytes,
            audience = dto.audience,
        )
    }

}
