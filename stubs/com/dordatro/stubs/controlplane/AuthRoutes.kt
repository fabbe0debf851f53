// Part of the control-plane stand-in (see ControlPlaneStandIn.kt): the sign-in service. An OAuth
// authorization-code flow with PKCE (S256) for a public client on a loopback redirect:
// GET /user_management/authorize signs in the person at the browser (ControlPlaneStandIn.browserUser,
// or a `login_hint`) and redirects to the loopback callback with a one-time code;
// POST /user_management/authenticate exchanges the code (checking client, redirect and verifier)
// or a refresh token (rotated on each use) for a signed access token; GET
// /user_management/sessions/logout ends the session. GET /checkout/{intentId} is the page a
// purchase hands off to: it takes no payment.
package com.dordatro.stubs.controlplane

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Lifetime of a sign-in access token. */
internal const val ACCESS_TOKEN_SECONDS = 600L
internal const val AUDIENCE_USER = "dordatro-user-v1"

internal fun ControlPlaneStandIn.authRoutes(router: Router) {
    router.route("GET", "/user_management/authorize") { request -> authorize(request) }
    router.route("POST", "/user_management/authenticate") { request -> authenticate(request) }
    router.route("GET", "/user_management/sessions/logout") { request ->
        synchronized(state) {
            val session = request.query["session_id"]?.let { state.sessions[it] }
            if (session != null && session.clientId == request.query["client_id"]) session.revoked = true
        }
        Reply.Html(200, page("Signed out", "You are signed out of the control-plane stand-in."))
    }
    router.route("GET", "/checkout/{intentId}") { request ->
        val intent = synchronized(state) {
            state.accounts.values.firstNotNullOfOrNull { it.intents[request.path("intentId")] }
        } ?: throw Refusal(404, "NOT_FOUND", "no such purchase")
        Reply.Html(
            200,
            page("Checkout", "This stand-in takes no payments: the purchase of ${escape(intent.plan)} stays ${intent.state.lowercase()}."),
        )
    }
}

private fun ControlPlaneStandIn.authorize(request: StandInRequest): Reply {
    val query = request.query
    val redirectUri = query["redirect_uri"].orEmpty()
    // Only a loopback http redirect is a place this public client may be sent back to.
    val redirect = runCatching { URI(redirectUri) }.getOrNull()
    if (redirect == null || redirect.scheme != "http" || redirect.host != "127.0.0.1" || redirect.port <= 0 || redirect.rawQuery != null) {
        return Reply.Html(400, page("Sign-in refused", "The redirect address is not a loopback callback."))
    }
    val stateValue = query["state"]
    fun back(vararg parameters: Pair<String, String?>): Reply {
        val all = parameters.toList() + ("state" to stateValue)
        return Reply.Redirect(redirectUri + "?" + all.filter { it.second != null }.joinToString("&") { (k, v) -> k + "=" + encode(v!!) })
    }
    val clientId = query["client_id"].orEmpty()
    val challenge = query["code_challenge"].orEmpty()
    if (query["response_type"] != "code" || clientId.isBlank() || query["code_challenge_method"] != "S256" || challenge.isBlank()) {
        return back("error" to "invalid_request")
    }
    val code = synchronized(state) {
        val user = state.user(query["login_hint"] ?: browserUser)
        val organizationId = query["organization_id"]
        if (organizationId != null && teamOfProviderRef(organizationId)?.members?.get(user.id) == null) {
            return back("error" to "access_denied")
        }
        val code = StandInTokens.randomToken()
        state.codes[code] = AuthorizationCode(code, clientId, redirectUri, challenge, user.id, organizationId, now().plusSeconds(600))
        code
    }
    return back("code" to code)
}

private fun ControlPlaneStandIn.authenticate(request: StandInRequest): Reply {
    val form = request.form()
    val clientId = form["client_id"].orEmpty()
    return synchronized(state) {
        val session = when (form["grant_type"]) {
            "authorization_code" -> {
                val code = state.codes.remove(form["code"].orEmpty()) ?: return@synchronized invalidGrant()
                val verifier = form["code_verifier"].orEmpty()
                val computed = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.encodeToByteArray()))
                if (code.expiresAt.isBefore(now()) || code.clientId != clientId || code.redirectUri != form["redirect_uri"] ||
                    !MessageDigest.isEqual(computed.encodeToByteArray(), code.codeChallenge.encodeToByteArray())
                ) {
                    return@synchronized invalidGrant()
                }
                SignInSession(state.newId(), code.userId, clientId, code.organizationId).also { state.sessions[it.id] = it }
            }
            "refresh_token" -> {
                val given = form["refresh_token"].orEmpty()
                val session = state.sessions.values.firstOrNull { !it.revoked && it.refreshToken == given && it.clientId == clientId }
                    ?: return@synchronized invalidGrant()
                form["organization_id"]?.let { organizationId ->
                    if (teamOfProviderRef(organizationId)?.members?.get(session.userId) == null) return@synchronized invalidGrant()
                    session.organizationId = organizationId
                }
                session.refreshToken = StandInTokens.randomToken()
                session
            }
            else -> return@synchronized Reply.Json(400, buildJsonObject { put("error", "unsupported_grant_type") }.toString())
        }
        val user = state.users.getValue(session.userId)
        val accessToken = tokens.issue(
            mapOf("sub" to user.id, "sid" to session.id, "org_id" to session.organizationId, "aud" to AUDIENCE_USER),
            ACCESS_TOKEN_SECONDS,
        )
        ok(
            buildJsonObject {
                put("access_token", accessToken)
                put("refresh_token", session.refreshToken)
                put("expires_in", ACCESS_TOKEN_SECONDS)
                put("user_id", user.id)
                session.organizationId?.let { put("organization_id", it) }
                put("authentication_method", "Password")
                put("user", buildJsonObject {
                    put("first_name", user.firstName)
                    put("email", user.email)
                })
            },
        )
    }
}

private fun invalidGrant(): Reply = Reply.Json(400, buildJsonObject { put("error", "invalid_grant") }.toString())

/** The signed-in user behind a sign-in access token; 401 otherwise. */
internal fun ControlPlaneStandIn.requireUser(request: StandInRequest): User {
    val claims = tokens.verify(request.bearer(), AUDIENCE_USER) ?: throw Refusal(401, "TOKEN_INVALID", "sign in first")
    val session = state.sessions[claims.require("sid")]
    if (session == null || session.revoked) throw Refusal(401, "TOKEN_INVALID", "the session has ended")
    return state.users[claims.require("sub")] ?: throw Refusal(401, "TOKEN_INVALID", "unknown user")
}

private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8)

internal fun escape(text: String): String = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun page(title: String, text: String): String =
    "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>$title</title></head>" +
        "<body><h1>$title</h1><p>$text</p></body></html>"
