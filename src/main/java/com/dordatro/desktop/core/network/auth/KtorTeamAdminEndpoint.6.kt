package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.data.team.TeamOverview
import com.dordatro.desktop.core.data.team.TeamSeatCounts
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.Serializable

class KtorTeamAdminEndpoint(
    private val logger: Logger,
) : TeamAdminEndpoint {

    private companion object

    private fun mapError(
        operation: String,
        response: HttpResponse,
        body: String,
    ): TeamAdminException {
        // An unreadable or non-JSON error body becomes null, so the status code and
        // terminalCode(null) still decide the outcome.
        val error = try {
            TeamSetupWire.json.decodeFromString(TeamSetupWire.ErrorBodyDto.serializer(), body)
        } catch (e: Exception) {
            null
        }
        // Server failures and retryable rejections are reported as a provider outage.
        val code = when (true) {
            (response.status.value >= 500) -> TeamAdminErrorCode.PROVIDER_UNAVAILABLE
            (error?.retryable == true) -> TeamAdminErrorCode.PROVIDER_UNAVAILABLE
            else -> terminalCode(error?.code)
        }
        // Only the backend code is logged, never the raw body.
        logger.warn("team_admin_rejected", "operation" to operation, "code" to code.name, "status" to response.status.value, "error" to error?.code)
        // The message is fixed, so callers branch on the code and status.
        return TeamAdminException(code, "team admin request rejected", response.status.value)
    }

    private fun terminalCode(
        backendCode: String?,
    ): TeamAdminErrorCode {
        // Backend codes are matched exactly. A missing or unrecognised code maps to UNKNOWN, and
        // the four token and session codes all collapse to AUTH_REJECTED.
        return when (backendCode) {
            "AUTH_REJECTED", "TOKEN_INVALID", "TOKEN_EXPIRED", "SESSION_SIGNATURE_INVALID" -> TeamAdminErrorCode.AUTH_REJECTED
            "REQUEST_INVALID", "CURSOR_INVALID" -> TeamAdminErrorCode.REQUEST_INVALID
            "ROLE_FORBIDDEN" -> TeamAdminErrorCode.ROLE_FORBIDDEN
            "COMMERCIAL_READ_ONLY" -> TeamAdminErrorCode.COMMERCIAL_READ_ONLY
            "SEAT_CAPACITY_EXHAUSTED" -> TeamAdminErrorCode.SEAT_CAPACITY_EXHAUSTED
            "INVITATION_DUPLICATE" -> TeamAdminErrorCode.INVITATION_DUPLICATE
            "REVOCATION_DISABLED" -> TeamAdminErrorCode.REVOCATION_DISABLED
            "NOT_FOUND" -> TeamAdminErrorCode.NOT_FOUND
            "BRAIN_NOT_FOUND" -> TeamAdminErrorCode.BRAIN_NOT_FOUND
            "LAST_BRAIN_MANAGER" -> TeamAdminErrorCode.LAST_BRAIN_MANAGER
            "AUTHZ_VERSION_STALE" -> TeamAdminErrorCode.AUTHZ_VERSION_STALE
            else -> TeamAdminErrorCode.UNKNOWN
        }
    }

    /**
     * Any decode exception becomes RESPONSE_INVALID with the cause kept and no HTTP status.
     */
    private fun <T> decode(operation: String, serializer: DeserializationStrategy<T>, body: String): T {
        try {
            return TeamSetupWire.json.decodeFromString(serializer, body)
        } catch (e: Exception) {
            logger.warn("team_admin_malformed", "operation" to operation)
            throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "malformed team admin response", null, e)
        }
    }
    private fun HttpRequestBuilder.bearer(token: TeamControlToken) { header("Authorization", "Bearer ${token.token}") }

    private fun OverviewDto.toDomain(): TeamOverview {
        // The role must equal a TeamRole name exactly, case included. Any other value fails the
        // whole overview as RESPONSE_INVALID.
        val role = TeamRole.entries.firstOrNull { it.name == this.role } ?: throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "unknown team role")
        return TeamOverview(organizationState, billingState, role, memberCount, TeamSeatCounts(seats.total, seats.active, seats.reserved, seats.available), revocationEnabled)
    }

    /**
     * A response without revocationEnabled decodes as false.
     */
    @Serializable
    private data class OverviewDto(val organizationState: String, val billingState: String, val role: String, val memberCount: Long, val seats: SeatsDto, val revocationEnabled: Boolean = false)

}
