package com.dordatro.desktop.core.network.account

import com.dordatro.desktop.core.billing.AccountEndpoint
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.core.billing.PersonalAccountStatus
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import java.util.Base64
import kotlinx.serialization.json.Json

// Account endpoint that talks to the account service over HTTP through a Ktor client.
class KtorAccountEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : AccountEndpoint {
    /**
     * Keys the server sends that AccountDto does not declare are skipped, so new response fields
     * do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Uses the URL-safe alphabet with no '=' padding, so 32 bytes encode to 43 characters instead
     * of 44.
     */
    private val base64Url: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()

    /**
     * This method has no catch, so every AccountException, NOT_FOUND included, reaches the caller,
     * unlike personalStatus.
     */
    override suspend fun resolvePersonal(bearer: String): PersonalAccountStatus {
        val body = send(OP_RESOLVE) {
            httpClient.post(url("/v1/account/personal/resolve")) {
                bearer(bearer)
            }
        }
        return decode(OP_RESOLVE, AccountDto.serializer(), body).toDomain(OP_RESOLVE)
    }

    override suspend fun personalStatus(bearer: String): PersonalAccountStatus? {
        // A missing personal account is reported as NOT_FOUND and maps to null; every other
        // failure propagates unchanged.
        val body = try {
            send(OP_STATUS) {
                httpClient.get(url("/v1/account/personal")) {
                    bearer(bearer)
                }
            }
        } catch (ex: AccountException) {
            if (ex.code == AccountErrorCode.NOT_FOUND) return null else throw ex
        }
        return decode(OP_STATUS, AccountDto.serializer(), body).toDomain(OP_STATUS)
    }

    private companion object {
        const val OP_CATALOG = "commercial_catalog"
        const val OP_START_PURCHASE = "purchase_start"
        const val OP_PURCHASE_STATE = "purchase_state"
        const val OP_CHALLENGE = "device_register_challenge"
        const val OP_REGISTER = "device_register_commit"
        const val OP_DEVICES = "account_devices"
        const val OP_CLAIM = "device_claim_commit"
        const val OP_ELIGIBILITY = "route_eligibility"
        const val OP_START_TRIAL = "start_trial"
        const val OP_START_OVER = "sync_start_over"

        // Payload versions this client understands.
        const val SUPPORTED_ACCOUNT_VERSION = 1
        const val SUPPORTED_ELIGIBILITY_VERSION = 1
        const val SUPPORTED_DEVICES_VERSION = 1
        val SERVER_STANDINGS = listOf(
            DeviceStanding.REGISTERED,
            DeviceStanding.FREE_PLACE,
            DeviceStanding.LIMIT_REACHED,
            DeviceStanding.REPLACED,
            DeviceStanding.REMOVED,
        )

        /**
         * 500 is the first status in the HTTP 5xx server-error range.
         */
        const val SERVER_ERROR_START = 500

        const val PURPOSE_CLAIM = "CLAIM"
        const val PURPOSE_START_OVER = "START_OVER"
        /**
         * 401 is the HTTP Unauthorized status.
         */
        const val UNAUTHORIZED = 401
        /**
         * 1048576 is 1024 × 1024 bytes, which is 1 MiB.
         */
        const val MAX_RESPONSE_BODY_BYTES = 1048576
        const val OP_RESOLVE = "account_resolve"
        const val OP_STATUS = "account_status"
    }

}
