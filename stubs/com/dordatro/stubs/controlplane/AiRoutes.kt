// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): the AI gateway. It serves the
// catalog (the model the language-model stand-in stands for) to every caller it knows, paid or not.
// Its other calls refuse with AI_NOT_ENTITLED unless the caller's account (or team) is paid, and
// otherwise hand chat completions on to the language-model stand-in, streaming its answer back and
// counting the tokens it reports into the caller's usage; they serve usage, per-member usage and
// caps, and the managed runs a turn's calls are bound to. A missing or bad bearer, and a team whose
// AI policy is off, are refused on every call.
package com.dordatro.stubs.controlplane

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tokens a paid principal may use per month. */
internal const val AI_MONTHLY_ALLOWANCE = 2_000_000L

@Serializable
private class CatalogModelWire(
    val maxInputTokens: Int,
    val maxOutputTokens: Int,
    val nativeToolUse: Boolean,
    val parallelToolCalls: Boolean,
    val strictFinishSchema: Boolean,
    val richPresentation: Boolean,
    val catalogRevision: Long,
)

@Serializable
private class AiCatalogWire(val model: CatalogModelWire, val policyVersion: Long? = null, val agentProtocolVersion: Int)

@Serializable
private class PoolWire(val allowance: Long, val used: Long, val reserved: Long, val warning: String)

@Serializable
private class MemberUsageWire(val cap: Long? = null, val used: Long, val reserved: Long, val warning: String)

@Serializable
private class UsageWire(
    val periodKey: String,
    val periodEndsAt: String,
    val pool: PoolWire,
    val member: MemberUsageWire? = null,
    val creditBalance: Long,
    val route: String,
    val unit: String,
    val periodStartsAt: String,
)

@Serializable
private class MemberRowWire(val principalId: String, val used: Long, val reserved: Long, val cap: Long? = null, val requestCount: Int)

@Serializable
private class MembersUsageWire(val periodKey: String, val periodEndsAt: String, val pool: PoolWire, val members: List<MemberRowWire>)

@Serializable
private class CapWire(val principalId: String, val capTokens: Long? = null)

@Serializable
private class RunStartWire(val runKey: String)

@Serializable
private class RunWire(val runId: String)

/** Who is asking the gateway, and whose pool pays. */
private class AiCaller(val principalId: String, val entitled: Boolean, val team: Team?)

private val FORWARDER: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

internal fun ControlPlaneStandIn.aiRoutes(router: Router) {
    router.route("GET", "/v1/ai/catalog") { request ->
        synchronized(state) { aiCaller(request) }
        ok(
            AiCatalogWire.serializer(),
            AiCatalogWire(
                model = CatalogModelWire(128_000, 8_192, nativeToolUse = true, parallelToolCalls = false, strictFinishSchema = false, richPresentation = false, catalogRevision = 1),
                agentProtocolVersion = 1,
            ),
        )
    }
    router.route("GET", "/v1/ai/usage") { request ->
        synchronized(state) {
            val caller = requireEntitled(request)
            val poolUsed = poolUsed(caller)
            ok(
                UsageWire.serializer(),
                UsageWire(
                    periodKey = periodKey(),
                    periodEndsAt = periodEnd().toString(),
                    pool = PoolWire(AI_MONTHLY_ALLOWANCE, poolUsed, 0, warning(poolUsed, AI_MONTHLY_ALLOWANCE)),
                    member = caller.team?.let {
                        val used = state.aiUsed[caller.principalId] ?: 0L
                        val cap = it.caps[caller.principalId]
                        MemberUsageWire(cap, used, 0, warning(used, cap ?: AI_MONTHLY_ALLOWANCE))
                    },
                    creditBalance = 0,
                    route = "MANAGED",
                    unit = "WEIGHTED_TOKEN",
                    periodStartsAt = periodStart().toString(),
                ),
            )
        }
    }
    router.route("GET", "/v1/ai/usage/members") { request ->
        synchronized(state) {
            val caller = requireEntitled(request)
            val team = caller.team ?: throw Refusal(403, "ROLE_FORBIDDEN", "member usage is a team's")
            requireTeamAdmin(team, caller.principalId)
            val used = poolUsed(caller)
            ok(
                MembersUsageWire.serializer(),
                MembersUsageWire(
                    periodKey = periodKey(),
                    periodEndsAt = periodEnd().toString(),
                    pool = PoolWire(AI_MONTHLY_ALLOWANCE, used, 0, warning(used, AI_MONTHLY_ALLOWANCE)),
                    members = team.members.values.filter { it.state == "ACTIVE" }.map {
                        MemberRowWire(it.principalId, state.aiUsed[it.principalId] ?: 0L, 0, team.caps[it.principalId], team.requests[it.principalId] ?: 0)
                    },
                ),
            )
        }
    }
    router.route("PUT", "/v1/ai/usage/members/{principalId}/cap") { request ->
        val body = request.json(CapWire.serializer())
        synchronized(state) {
            val caller = requireEntitled(request)
            val team = caller.team ?: throw Refusal(403, "ROLE_FORBIDDEN", "caps are a team's")
            requireTeamAdmin(team, caller.principalId)
            val principalId = request.path("principalId")
            if (body.principalId != principalId || team.members.values.none { it.principalId == principalId }) {
                throw Refusal(404, "REQUEST_INVALID", "no such member")
            }
            if (body.capTokens == null) team.caps.remove(principalId) else team.caps[principalId] = body.capTokens
            ok(CapWire.serializer(), CapWire(principalId, team.caps[principalId]))
        }
    }
    router.route("POST", "/v1/ai/runs") { request ->
        val body = request.json(RunStartWire.serializer())
        synchronized(state) {
            val caller = requireEntitled(request)
            val runId = state.aiRuns.getOrPut(caller.principalId + "/" + body.runKey) { state.newId() }
            ok(RunWire.serializer(), RunWire(runId))
        }
    }
    router.route("POST", "/v1/ai/runs/{runId}/complete") { request ->
        synchronized(state) {
            val caller = requireEntitled(request)
            if (state.aiRuns.none { (key, id) -> id == request.path("runId") && key.startsWith(caller.principalId + "/") }) {
                throw Refusal(409, "AI_RUN_INVALID", "no such run")
            }
            ok(buildJsonObject { put("runId", request.path("runId")); put("state", "COMPLETED") })
        }
    }
    router.route("POST", "/v1/ai/chat/completions") { request ->
        val body = request.body
        val caller = synchronized(state) {
            val caller = requireEntitled(request)
            request.header("X-Dordatro-Run")?.let { run ->
                if (state.aiRuns.none { (key, id) -> id == run && key.startsWith(caller.principalId + "/") }) {
                    throw Refusal(409, "AI_RUN_INVALID", "no such run")
                }
            }
            val cap = caller.team?.caps?.get(caller.principalId)
            if (cap != null && (state.aiUsed[caller.principalId] ?: 0L) >= cap) throw Refusal(429, "AI_MEMBER_CAP_EXHAUSTED", "the member's cap is used up")
            if (poolUsed(caller) >= AI_MONTHLY_ALLOWANCE) throw Refusal(429, "AI_QUOTA_EXHAUSTED", "this month's allowance is used up")
            caller.team?.let { it.requests[caller.principalId] = (it.requests[caller.principalId] ?: 0) + 1 }
            caller
        }
        forward(body, caller)
    }
}

private fun ControlPlaneStandIn.forward(body: ByteArray, caller: AiCaller): Reply {
    val upstream = try {
        FORWARDER.send(
            HttpRequest.newBuilder(URI.create(llmUrl.trimEnd('/') + "/v1/ai/chat/completions"))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer control-plane-stand-in")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build(),
            HttpResponse.BodyHandlers.ofInputStream(),
        )
    } catch (failure: Exception) {
        throw Refusal(502, "SERVER_UNAVAILABLE", "ai upstream failed", retryable = true)
    }
    return Reply.Stream { exchange ->
        exchange.responseHeaders.add("Content-Type", upstream.headers().firstValue("Content-Type").orElse("application/json"))
        exchange.sendResponseHeaders(upstream.statusCode(), 0)
        val seen = StringBuilder()
        upstream.body().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                exchange.responseBody.flush()
                seen.append(String(buffer, 0, read, Charsets.UTF_8))
            }
        }
        exchange.responseBody.close()
        val tokens = Regex("\"total_tokens\"\\s*:\\s*(\\d+)").findAll(seen).lastOrNull()?.groupValues?.get(1)?.toLongOrNull()
            ?: ((body.size + seen.length) / 4L)
        synchronized(state) { state.aiUsed[caller.principalId] = (state.aiUsed[caller.principalId] ?: 0L) + tokens }
    }
}

/** The gateway's caller; refused as not entitled without a paid account or team. */
private fun ControlPlaneStandIn.requireEntitled(request: StandInRequest): AiCaller {
    val caller = aiCaller(request)
    if (!caller.entitled) throw Refusal(403, "AI_NOT_ENTITLED", "no plan includes Dordatro AI")
    return caller
}

private fun ControlPlaneStandIn.aiCaller(request: StandInRequest): AiCaller {
    val bearer = request.bearer() ?: throw Refusal(401, "TOKEN_INVALID", "no bearer")
    if (tokens.verify(bearer, AUDIENCE_USER) != null) {
        val account = state.personalAccount(requireUser(request), now())
        return AiCaller(account.personalIdentityId, account.paidAt(now()), null)
    }
    val caller = requireDeviceCaller(request)
    val team = caller.team
    if (team != null) {
        if (team.aiPolicy.enabled == false) throw Refusal(403, "POLICY_DISABLED", "the team's AI policy is off")
        return AiCaller(caller.principalId, teamPaid(team), team)
    }
    val account = state.accounts[caller.device.personalIdentityId] ?: throw Refusal(403, "DEVICE_NOT_FOUND", "no account")
    return AiCaller(account.personalIdentityId, account.paidAt(now()), null)
}

private fun ControlPlaneStandIn.poolUsed(caller: AiCaller): Long =
    caller.team?.members?.values?.sumOf { state.aiUsed[it.principalId] ?: 0L } ?: (state.aiUsed[caller.principalId] ?: 0L)

private fun warning(used: Long, allowance: Long): String = when {
    used >= allowance -> "EXHAUSTED"
    used * 5 >= allowance * 4 -> "AT_80"
    else -> "NONE"
}

private fun ControlPlaneStandIn.periodStart() = LocalDate.ofInstant(now(), ZoneOffset.UTC).withDayOfMonth(1).atStartOfDay().toInstant(ZoneOffset.UTC)

private fun ControlPlaneStandIn.periodEnd() = LocalDate.ofInstant(now(), ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC)

private fun ControlPlaneStandIn.periodKey(): String = LocalDate.ofInstant(now(), ZoneOffset.UTC).toString().substring(0, 7)
