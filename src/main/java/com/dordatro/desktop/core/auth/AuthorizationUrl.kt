/*
 * Builds the browser URL that starts an OAuth authorization-code sign-in with PKCE. Required
 * parameters always appear, optional ones only when non-null, and every key and value is
 * form-encoded.
 */
package com.dordatro.desktop.core.auth

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun buildAuthorizationUrl(
    config: AuthConfig,
    redirectUri: String,
    codeChallenge: String,
    state: String,
    nonce: String,
    organizationId: String?,
    screenHint: String? = null,
): String {
    val params = buildList {
        add("response_type" to "code")
        add("client_id" to config.clientId)
        add("redirect_uri" to redirectUri)
        add("code_challenge" to codeChallenge)
        // S256 means the server checks that codeChallenge is the SHA-256 hash of the later code
        // verifier.
        add("code_challenge_method" to "S256")
        add("state" to state)
        add("nonce" to nonce)
        // Scopes are joined with spaces before encoding, so openid and email become openid+email.
        add("scope" to config.scopes.joinToString(" "))
        config.provider?.let { add("provider" to it) }
        organizationId?.let { add("organization_id" to it) }
        screenHint?.let { add("screen_hint" to it) }
    }
    val query = params.joinToString("&") { (key, value) ->
        key.encode() + "=" + value.encode()
    }

    return "${config.authorizationEndpoint}?$query"
}

private fun String.encode(): String = URLEncoder.encode(this, StandardCharsets.UTF_8.name())
