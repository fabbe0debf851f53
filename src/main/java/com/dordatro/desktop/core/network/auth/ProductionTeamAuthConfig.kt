/*
 * Builds this build's sign-in configuration from the environment's client id and three endpoints
 * under one server URL, or yields null when that configuration is rejected.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.app.DordatroEndpoints
import com.dordatro.desktop.core.auth.AuthConfig
import com.dordatro.desktop.core.product.BackendEnvironment

/**
 * The sign-in configuration of this build: the environment's stamped client id, with the
 * authorize, token and logout endpoints on the control-plane server. The server is
 * [DordatroEndpoints.serverUrl], so a Staging build that points at another server signs in there
 * too, and Production keeps its stamped endpoint.
 */
object ProductionTeamAuthConfig {
    /**
     * Returns null when no usable configuration can be built (no client id, or endpoints that
     * are not HTTPS); the caller then starts without Team sign-in.
     */
    fun load(
        environment: BackendEnvironment = BackendEnvironment.current,
        serverUrl: String = DordatroEndpoints.serverUrl,
    ): AuthConfig? {
        val base = serverUrl.trimEnd('/')
        return try {
            AuthConfig(
                clientId = environment.workosClientId,
                authorizationEndpoint = "$base/user_management/authorize",
                tokenEndpoint = "$base/user_management/authenticate",
                logoutEndpoint = "$base/user_management/sessions/logout",
            )
        } catch (e: IllegalArgumentException) {
            // Only an IllegalArgumentException raised while building AuthConfig becomes null; any
            // other exception still reaches the caller.
            null
        }
    }
}
