/*
 * Fetches a subject's team memberships and claims their pending invitations over HTTP,
 * authenticating each request with the given bearer token. Both public calls follow the same path:
 * build a request, run it through TeamSetupWire.send under an operation label, reject an oversized
 * body, decode it with a kotlinx serializer, then validate fields before returning. Each
 * validation failure goes through malformed, which returns a Throwable that the call site throws.
 * The class keeps no mutable state beyond the injected client, base URL and logger, so calls need
 * no particular order.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamMembershipDiscovery
import com.dordatro.desktop.core.auth.team.TeamMembershipDiscoveryEndpoint
import com.dordatro.desktop.core.auth.team.TeamMembershipSummary
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.team.MembershipEffectiveState
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.Serializable

/**
 * Ktor [TeamMembershipDiscoveryEndpoint], authenticated with the caller's subject bearer.
 *
 * - [memberships] → `GET /v1/team/memberships`; returns the provider environment and
 *   the subject's membership rows ([TeamMembershipDiscovery]).
 * - [claimInvitations] → `POST /v1/team/memberships/claim`; returns the
 *   accepted-invitation count.
 */
class KtorTeamMembershipDiscoveryEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamMembershipDiscoveryEndpoint {

    /**
     * The default of 0 lets a claim body without an accepted field decode as zero accepted
     * invitations.
     */
    @Serializable
    private data class ClaimDto(val accepted: Int = 0)

    @Serializable
    private data class MembershipDto(
        val organizationId: String,
        val providerOrganizationRef: String,
        val syncSpaceId: String,
        val principalId: String,
        val role: String,
        val membershipState: String,
        val membershipVersion: Long,
        val organizationState: String,
        val entitlementStatus: String,
        val displayName: String? = null,
    )

    @Serializable
    private data class DiscoveryDto(
        val providerEnvironment: String,
        val memberships: List<MembershipDto>,
    )

    /**
     * Returns a count that is zero or more; a negative count from the server becomes a malformed
     * error rather than being passed on.
     */
    override suspend fun claimInvitations(subjectBearer: String): Int {
        val raw = send(CLAIM_OPERATION) {
            method = HttpMethod.Post
            url("$baseUrl/v1/team/memberships/claim")
            header("Authorization", "Bearer $subjectBearer")
            method = HttpMethod.Post
        }
        /**
         * The size is measured on the UTF-8 encoding of the already received string, before any
         * parsing. A 5,000,000-byte body exceeds the 4,194,304-byte cap and is rejected.
         */
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BODY_BYTES) {
            throw malformed(CLAIM_OPERATION, "claim response too large")
        }
        val body = decode(CLAIM_OPERATION, ClaimDto.serializer(), raw)
        if (body.accepted < 0) throw malformed(CLAIM_OPERATION, "negative accepted count")
        return body.accepted
    }

    override suspend fun memberships(subjectBearer: String): TeamMembershipDiscovery {
        val raw = send(OPERATION) {
            url("$baseUrl/v1/team/memberships")
            header("Authorization", "Bearer $subjectBearer")
            method = HttpMethod.Get
        }
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BODY_BYTES) {
            throw malformed(OPERATION, "membership discovery response too large")
        }
        val body = decode(OPERATION, DiscoveryDto.serializer(), raw)
        if (body.providerEnvironment.isBlank()) throw malformed(OPERATION, "blank provider environment")
        // Any single invalid row aborts the whole discovery, so callers never receive a partial
        // membership list.
        val rows = body.memberships.map { dto ->
            // A row missing a required routing key is rejected, not guessed.
            if (!hasRoutingKeys(dto)) throw malformed(OPERATION, "membership row missing a routing key")
            // Blank display names become null, so callers only test for null.
            TeamMembershipSummary(
                organizationId = OrganizationId(dto.organizationId),
                providerOrganizationRef = dto.providerOrganizationRef,
                syncSpaceId = SyncSpaceId(dto.syncSpaceId),
                principalId = PrincipalId(dto.principalId),
                // Unknown role names fall back to MEMBER.
                role = TeamRole.entries.firstOrNull { it.name == dto.role } ?: TeamRole.MEMBER,
                membershipState = MembershipEffectiveState.fromWire(dto.membershipState),
                membershipVersion = dto.membershipVersion,
                organizationState = dto.organizationState,
                entitlementStatus = dto.entitlementStatus,
                displayName = dto.displayName?.takeIf { it.isNotBlank() },
            )
        }
        return TeamMembershipDiscovery(
            providerEnvironment = body.providerEnvironment,
            memberships = rows,
        )
    }

    /**
     * All four identifiers must be non-blank, and the version must not be negative. For example,
     * membershipVersion -1 fails even when every id is present.
     */
    private fun hasRoutingKeys(dto: MembershipDto): Boolean =
        dto.organizationId.isNotBlank() &&
            dto.providerOrganizationRef.isNotBlank() &&
            dto.syncSpaceId.isNotBlank() &&
            dto.principalId.isNotBlank() &&
            dto.membershipVersion >= 0

    /**
     * Each call builds a fresh HttpRequestBuilder, applies the caller's block and executes it on
     * the shared client. TeamSetupWire.send turns the result into the returned String.
     */
    private suspend fun send(
        operation: String,
        block: io.ktor.client.request.HttpRequestBuilder.() -> Unit,
    ): String = TeamSetupWire.send(logger, operation) { HttpStatement(HttpRequestBuilder().apply(block), httpClient).execute() }

    private fun <T> decode(
        operation: String,
        serializer: kotlinx.serialization.KSerializer<T>,
        raw: String,
    ): T = TeamSetupWire.decode(logger, operation, serializer, raw)

    /**
     * Returns the error instead of throwing it, so each call site writes throw explicitly and the
     * compiler sees that the branch ends there.
     */
    private fun malformed(operation: String, detail: String): Throwable =
        TeamSetupWire.malformed(logger, operation, detail)

    private companion object {
        // These labels are passed with every send, decode and malformed call, which tells the two
        // endpoints apart in the shared wire helpers.
        const val OPERATION: String = "team_memberships"
        const val CLAIM_OPERATION: String = "team_invitation_claim"
        // 4 shl 20 is 4 × 1,048,576 = 4,194,304 bytes, the limit applied to both responses.
        const val MAX_RESPONSE_BODY_BYTES: Int = 4 shl 20
    }

}
