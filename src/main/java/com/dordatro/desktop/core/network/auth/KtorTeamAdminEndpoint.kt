package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.team.TeamControlToken
import com.dordatro.desktop.core.data.team.TeamAdminEndpoint
import com.dordatro.desktop.core.data.team.TeamAuditEvent
import com.dordatro.desktop.core.data.team.TeamAuditPage
import com.dordatro.desktop.core.data.team.TeamOverview
import com.dordatro.desktop.core.logging.Logger
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/**
 * Ktor team control-plane endpoint.
 *
 *  - `GET /v1/team/overview` and `GET /v1/team/audit-events` are both
 *    bearer-authenticated with the caller's [TeamControlToken].
 *  - Audit pagination passes `limit` and, when present, `before` as
 *    query parameters.
 *  - Response bodies are decoded into private DTOs and mapped to
 *    [TeamOverview] / [TeamAuditPage] / [TeamAuditEvent].
 */
public class KtorTeamAdminEndpoint(
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val logger: Logger,
) : TeamAdminEndpoint {

    override suspend fun overview(controlToken: TeamControlToken): TeamOverview {
        val body = send("team_overview") {
            httpClient.get("$baseUrl/v1/team/overview") {
                bearer(controlToken)
            }
        }
        return decode("team_overview", OverviewDto.serializer(), body).toDomain()
    }

    override suspend fun auditEvents(
        controlToken: TeamControlToken,
        limit: Int,
        before: String?,
    ): TeamAuditPage {
        // The same label goes to send and decode so both steps name one operation.
        val body = send("team_audit_events") {
            httpClient.get("$baseUrl/v1/team/audit-events") {
                bearer(controlToken)
                // The limit is sent exactly as given, with no range check in this class.
                parameter("limit", limit)
                // The first page is requested with no before parameter at all; a cursor is added
                // only when the caller passes one.
                if (before != null) {
                    parameter("before", before)
                }
            }
        }
        val dto = decode("team_audit_events", AuditPageDto.serializer(), body)
        return TeamAuditPage(
            dto.events.map {
                // Arguments are positional, so their order must follow the TeamAuditEvent
                // constructor; swapping two of the same type would compile and silently mix
                // fields.
                TeamAuditEvent(
                    it.eventId,
                    it.eventType,
                    it.severity,
                    it.occurredAt,
                    it.actorPrincipalId,
                    it.targetRef,
                    it.reasonCode,
                    it.chainHash,
                )
            },
            dto.nextBefore,
        )
    }

    private companion object {
        /** First HTTP status code treated as a server error. */
        const val SERVER_ERROR_START: Int = 500

        /** Upper bound on a response body, in bytes. */
        const val MAX_RESPONSE_BODY_BYTES: Int = 4 * 1024 * 1024
    }
}
