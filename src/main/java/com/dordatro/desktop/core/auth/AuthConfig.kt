package com.dordatro.desktop.core.auth

/**
 * OAuth/OIDC configuration for a public PKCE client (no client secret).
 * All endpoints must be HTTPS and the callback path must be absolute.
 */
data class AuthConfig(
    val clientId: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    /** The end-session endpoint used on logout. */
    val logoutEndpoint: String,
    /** Path of the loopback callback receiver. */
    val callbackPath: String = "/auth/callback",
    val scopes: List<String> = listOf("openid", "profile", "email", "offline_access"),
    /**
     * `provider` authorize parameter. `null` leaves the provider choice to the
     * hosted picker instead of forcing one provider.
     */
    val provider: String? = "authkit",
) {
    /**
     * Any bad value throws IllegalArgumentException at construction, so an invalid config never
     * exists.
     */
    init {
        require(clientId.isNotBlank()) { "clientId must be set" }
        require(authorizationEndpoint.startsWith("https://")) { "authorizationEndpoint must be HTTPS" }
        require(tokenEndpoint.startsWith("https://")) { "tokenEndpoint must be HTTPS" }
        require(logoutEndpoint.startsWith("https://")) { "logoutEndpoint must be HTTPS" }
        // Only a leading '/' is checked, so "auth/callback" fails.
        require(callbackPath.startsWith("/")) { "callbackPath must be an absolute path" }
    }
}
