/*
 * Builds the default identity session provider by joining an HTTP token endpoint, a loopback
 * redirect listener factory, a secure random source and a session store over the given secret
 * store. One clock and one logger are handed to both the provider and its token endpoint, so both
 * see the same time source and write to the same log.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.AuthConfig
import com.dordatro.desktop.core.auth.AuthTokenEndpoint
import com.dordatro.desktop.core.auth.DefaultIdentitySessionProvider
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.JvmSecureRandomSource
import com.dordatro.desktop.core.auth.LoopbackRedirectListenerFactory
import com.dordatro.desktop.core.auth.SecureRandomSource
import com.dordatro.desktop.core.auth.SessionMaterialStore
import com.dordatro.desktop.core.auth.SignInHistory
import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.security.SecretStore
import io.ktor.client.HttpClient
import java.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object WorkOsIdentitySession {
    /**
     * Each call builds new collaborators, including a new SessionMaterialStore, though two
     * providers still share any SecretStore passed to both. Token and logout URLs come from
     * config, and the clock, dispatcher, browser launcher and sign-in history can be replaced.
     */
    fun create(
        config: AuthConfig,
        httpClient: HttpClient,
        secretStore: SecretStore,
        logger: Logger,
        clock: Clock = Clock.systemUTC(),
        ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
        browser: SystemBrowserLauncher = DesktopSystemBrowserLauncher(logger),
        history: SignInHistory = SignInHistory.Unknown,
    ): IdentitySessionProvider = DefaultIdentitySessionProvider(
        config = config,
        tokenEndpoint = KtorAuthTokenEndpoint(
            httpClient = httpClient,
            tokenEndpoint = config.tokenEndpoint,
            logoutEndpoint = config.logoutEndpoint,
            clock = clock,
            logger = logger,
        ),
        listenerFactory = HttpLoopbackRedirectListener.Factory(logger),
        browser = browser,
        random = JvmSecureRandomSource(),
        clock = clock,
        sessionStore = SessionMaterialStore(secretStore),
        logger = logger,
        ioDispatcher = ioDispatcher,
        history = history,
    )
}
