package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAdminErrorCode
import com.dordatro.desktop.core.data.team.TeamAdminException
import com.dordatro.desktop.core.data.team.TeamMemberRemoval
import com.dordatro.desktop.core.data.team.TeamMemberRemovalRefusal
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray

class KtorTeamAdminEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamAdminEndpoint {
    override suspend fun removeMember(
        controlToken: TeamControlToken,
        memberId: String,
        expectedMembershipVersion: Long,
    ): TeamMemberRemoval {
        val body =
            try {
                send("team_member_remove") {
                    // The member id is path-encoded so characters such as '/' cannot alter the
                    // route.
                    httpClient.post("$baseUrl/v1/team/members/${memberId.encodeURLPathPart()}/remove") {
                        bearer(this, controlToken)
                        contentType(ContentType.Application.Json)
                        setBody(
                            TeamSetupWire.json.encodeToString(
                                RemoveDto.serializer(),
                                RemoveDto(expectedMembershipVersion),
                            ),
                        )
                    }
                }
            } catch (e: TeamAdminException) {
                // revocation_disabled is an expected typed state, not a fault.
                if (e.code == TeamAdminErrorCode.REVOCATION_DISABLED) {
                    // This returns from inside the catch, so no body is decoded; every other error
                    // code is rethrown unchanged.
                    return TeamMemberRemoval.Refused(TeamMemberRemovalRefusal.REVOCATION_DISABLED)
                }
                throw e
            }
        val dto = decode("team_member_remove", RemovalDto.serializer(), body)
        if (dto.ok) {
            val version = dto.membershipVersion
            // ok alone does not count as success; the state must be REMOVED and a version must be
            // present, otherwise the response is RESPONSE_INVALID.
            if (dto.membershipState == "REMOVED" && version != null) {
                return TeamMemberRemoval.Removed(version)
            }
            logger.warn("team_admin_malformed", "operation" to "team_member_remove")
            throw TeamAdminException(TeamAdminErrorCode.RESPONSE_INVALID, "removal not confirmed")
        }
        // The reason must match an enum name exactly, case included; a null or unrecognised reason
        // becomes UNKNOWN.
        val refusal =
            TeamMemberRemovalRefusal.entries.firstOrNull { it.name == dto.reason }
                ?: throw TeamAdminException(TeamAdminErrorCode.UNKNOWN, "unknown removal refusal")
        logger.info("team_member_remove_refused", "reason" to refusal.name)
        return TeamMemberRemoval.Refused(refusal, dto.brainIds)
    }

    /**
     * Sends a request with the opaque-error boundary: a network failure is logged as
     * a constant-message event (no URL/body attributes) and surfaces as the single
     * opaque provider error; a non-2xx response is mapped by [mapError]. Returns the
     * bounded body of a successful response for [decode].
     */
    private suspend fun send(
        operation: String,
        block: suspend () -> HttpResponse,
    ): String {
        val response =
            try {
                block()
            } catch (e: Exception) {
                logger.warn("team_admin_network_failure", "operation" to operation)
                throw TeamAdminException(
                    TeamAdminErrorCode.PROVIDER_UNAVAILABLE,
                    "team admin network failure",
                    cause = e,
                )
            }
        // The body is read and bounded before the status check, so error responses are also capped
        // and their text is available to mapError.
        val body = readBodyBounded(operation, response)
        if (response.status.isSuccess()) return body
        throw mapError(operation, response, body)
    }

    /**
     * Reads the response body bounded to 4 MiB via a streaming channel. A body
     * larger than the bound is detected and rejected after reading at most one
     * byte past it.
     */
    private suspend fun readBodyBounded(operation: String, response: HttpResponse): String {
        // The read asks for one byte past the 4 MiB cap (4,194,304 bytes, so up to 4,194,305),
        // which tells a body of exactly the cap apart from a larger one.
        val capped = 4L * 1024L * 1024L
        val bytes = response.bodyAsChannel().readRemaining(capped + 1).readByteArray()
        if (bytes.size > capped) {
            logger.warn("team_admin_oversized_response", "operation" to operation)
            throw TeamAdminException(
                TeamAdminErrorCode.RESPONSE_INVALID,
                "team admin response too large",
            )
        }
        // Invalid UTF-8 sequences are replaced rather than rejected.
        return bytes.decodeToString()
    }

    private companion object
}
