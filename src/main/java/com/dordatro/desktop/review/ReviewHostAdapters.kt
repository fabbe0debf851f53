/*
 * Turns review UI settings into a working identity session and keeps it signed in to a chosen
 * organization, plus small host helpers. identitySession checks the four auth settings with
 * required, then wraps the desktop browser launcher so each sign-in URL reaches onSignInUrl before
 * the browser opens. ensureSignedIn then takes that session and brings it to an active state for
 * the requested organization.
 */
package com.dordatro.desktop.review

import com.dordatro.desktop.core.auth.AuthConfig
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.network.auth.DesktopSystemBrowserLauncher
import com.dordatro.desktop.core.network.auth.WorkOsIdentitySession
import com.dordatro.desktop.core.security.JavaKeyringSecretStore
import io.ktor.client.HttpClient
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher

internal object ReviewHostAdapters {
    fun identitySession(
        config: TeamRecoveryReviewUiState,
        httpClient: HttpClient,
        secretStore: JavaKeyringSecretStore,
        logger: ConsoleLogger,
        clock: Clock,
        ioDispatcher: CoroutineDispatcher,
        onSignInUrl: (String) -> Unit,
    ): IdentitySessionProvider {
        // A blank setting throws IllegalStateException here, before any session is created.
        return WorkOsIdentitySession.create(
            config = AuthConfig(
                clientId = required(config.workosClientId, "WorkOS client ID"),
                authorizationEndpoint = required(config.authorizationEndpoint, "authorization endpoint"),
                tokenEndpoint = required(config.tokenEndpoint, "token endpoint"),
                logoutEndpoint = required(config.logoutEndpoint, "logout endpoint"),
            ),
            httpClient = httpClient,
            secretStore = secretStore,
            logger = logger,
            clock = clock,
            ioDispatcher = ioDispatcher,
            browser = PublishingBrowserLauncher(
                delegate = DesktopSystemBrowserLauncher(logger),
                logger = logger,
                onUrl = onSignInUrl,
            ),
        )
    }

    suspend fun ensureSignedIn(session: IdentitySessionProvider, workosOrganizationId: String) {
        // restore runs first so the state read below reflects any saved session.
        session.restore()
        when (val state = session.state.value) {
            is AuthSessionState.Active -> {
                // An active session in another organization is switched rather than signed in
                // again; every non-active state starts a fresh sign-in for the requested
                // organization.
                if (state.organizationId != workosOrganizationId) {
                    session.switchOrganization(workosOrganizationId)
                }
            }
            else -> session.signIn(workosOrganizationId)
        }
    }

    /**
     * An os.name containing "win" in any case, such as "Windows 11", maps to WINDOWS; every other
     * system, Linux included, maps to MACOS.
     */
    fun currentPlatform(): TeamDevicePlatform =
        if (System.getProperty("os.name").contains("win", ignoreCase = true)) TeamDevicePlatform.WINDOWS
        else TeamDevicePlatform.MACOS

    /**
     * The value is returned trimmed, so "  abc " becomes "abc"; a whitespace-only value counts as
     * missing and throws, for example "token endpoint is required".
     */
    fun required(value: String, label: String): String =
        value.trim().ifEmpty { error("$label is required") }
}
