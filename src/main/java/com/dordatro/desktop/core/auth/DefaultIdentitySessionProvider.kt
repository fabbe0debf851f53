package com.dordatro.desktop.core.auth

import com.dordatro.desktop.core.logging.Logger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Clock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Implementation of [IdentitySessionProvider]: the sign-in flow (authorize → loopback redirect →
 * code exchange → [PersistedSession]) and the refresh/recovery/sign-out behaviour.
 *
 * Concurrency model:
 * - [mutableState]/[mutableIdentity] are [StateFlow]s holding the session state and the cached
 *   [AccountIdentity].
 * - [refreshMutex] single-flights token refresh: only one provider call can run at a time, so
 *   the refresh token is never spent twice concurrently. Callers that find a still-valid access
 *   token never touch the mutex.
 * - [cancelSignIn] cancels by completing [cancelSignal], so an in-flight Sign In resolves its
 *   pending loopback wait instead of leaving it open.
 *
 * [restore] never touches the network.
 */
class DefaultIdentitySessionProvider internal constructor(
    private val config: AuthConfig,
    private val tokenEndpoint: AuthTokenEndpoint,
    private val listenerFactory: LoopbackRedirectListenerFactory,
    private val browser: SystemBrowserLauncher,
    private val random: SecureRandomSource,
    private val clock: Clock,
    private val sessionStore: SessionMaterialStore,
    private val logger: Logger,
    /** Where blocking filesystem + HTTP work runs. */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val bindRetries: Int = DEFAULT_BIND_RETRIES,
    /** How long to wait for the loopback redirect before timing out. */
    internal val callbackTimeoutMillis: Long = DEFAULT_CALLBACK_TIMEOUT_MILLIS,
    /** Decides whether the sign-up screen is suggested; see [SignInHistory]. */
    private val history: SignInHistory = SignInHistory.Unknown,
) : IdentitySessionProvider {

    private val mutableState = MutableStateFlow<AuthSessionState>(
        AuthSessionState.SignedOut(SignedOutReason.NEVER_SIGNED_IN),
    )
    override val state: StateFlow<AuthSessionState> = mutableState.asStateFlow()

    private val mutableIdentity = MutableStateFlow<AccountIdentity?>(null)
    override val identity: StateFlow<AccountIdentity?> = mutableIdentity.asStateFlow()

    private val refreshMutex = Mutex()

    // ---- In-memory secret material. Never serialized, never logged. ----
    @Volatile private var accessToken: String? = null
    @Volatile private var accessTokenExpiresAtMillis: Long = 0L

    /** The persisted session mirror. */
    @Volatile private var current: PersistedSession? = null

    /** Completing this cancels the in-flight [signIn] loopback wait. */
    @Volatile private var cancelSignal: CompletableDeferred<Unit>? = null

    override fun restore() {
        val stored = sessionStore.load()
        if (stored == null) {
            mutableState.value = AuthSessionState.SignedOut(SignedOutReason.NEVER_SIGNED_IN)
            return
        }
        current = stored
        accessToken = null
        // Only the refresh token is persisted, so restore leaves no access token. The first
        // accessToken() call therefore goes through refreshLocked.
        accessTokenExpiresAtMillis = 0L
        mutableIdentity.value = stored.identity()
        mutableState.value = AuthSessionState.Active(
            subject = stored.subject,
            organizationId = stored.organizationId,
            sessionId = stored.sessionId,
            accessTokenExpiresAtMillis = 0L,
        )
    }

    override suspend fun signIn(organizationId: String?): AuthSessionState = withContext(ioDispatcher) {
        val cancel = CompletableDeferred<Unit>()
        // An earlier sign-in (user-cancelled, errored, or zombied) must not be able to revert the
        // *new* attempt's state in its own finally — only the owner of cancelSignal may do that.
        cancelSignal?.complete(Unit)
        cancelSignal = cancel
        val previouslySignedIn = mutableState.value
        mutableState.value = AuthSessionState.Authenticating
        // The listener is bound before the authorization URL is built because the URL needs its
        // redirectUri.
        val listener = try {
            bindWithRetry()
        } catch (e: AuthException) {
            revertIfStillOurs(previouslySignedIn, cancel)
            if (cancelSignal === cancel) cancelSignal = null
            logger.warn("auth_signin_failed", "code" to e.code.name)
            throw e
        }
        try {
            runAuthorization(listener, organizationId, cancel)
            // After applyTokens succeeds this is the Active state for the new session.
            mutableState.value
        } catch (e: AuthException) {
            revertIfStillOurs(previouslySignedIn, cancel)
            logger.warn("auth_signin_failed", "code" to e.code.name)
            throw e
        } catch (e: CancellationException) {
            revertIfStillOurs(previouslySignedIn, cancel)
            throw e
        } finally {
            listener.close()
            // A newer signIn may already have installed its own signal. Only clear the field if it
            // is still ours.
            if (cancelSignal === cancel) cancelSignal = null
        }
    }

    override fun cancelSignIn() {
        cancelSignal?.complete(Unit)
    }

    private fun revertIfStillOurs(previouslySignedIn: AuthSessionState, cancel: CompletableDeferred<Unit>) {
        // Reverts only while this attempt still owns cancelSignal and nothing has moved the state
        // past Authenticating. This way a superseded attempt cannot overwrite a newer attempt's
        // state.
        if (cancelSignal === cancel && mutableState.value == AuthSessionState.Authenticating) {
            mutableState.value = previouslySignedIn.takeUnless { it == AuthSessionState.Authenticating }
                ?: AuthSessionState.SignedOut(SignedOutReason.NEVER_SIGNED_IN)
        }
    }

    private suspend fun runAuthorization(
        listener: LoopbackRedirectListener,
        organizationId: String?,
        cancel: CompletableDeferred<Unit>,
    ) {
        val pkce = Pkce.generate(random)
        val stateValue = randomUrlToken(random)
        val nonce = randomUrlToken(random)
        // A machine that has signed in before goes straight to sign-in; a new machine gets the
        // sign-up screen.
        val screenHint = if (history.everSignedIn()) null else SCREEN_HINT_SIGN_UP
        val url = buildAuthorizationUrl(
            config = config,
            redirectUri = listener.redirectUri,
            codeChallenge = pkce.challenge,
            state = stateValue,
            nonce = nonce,
            organizationId = organizationId,
            screenHint = screenHint,
        )
        try {
            browser.open(url)
        } catch (e: Exception) {
            // Any launch failure becomes an AuthException, so signIn's handler reverts the state.
            throw AuthException(
                AuthErrorCode.BROWSER_LAUNCH_FAILED,
                "system browser launch failed",
                cause = e,
            )
        }
        val callback = coroutineScope {
            val callbackDeferred = async { listener.awaitRedirect(callbackTimeoutMillis) }
            select<CallbackResult?> {
                callbackDeferred.onAwait { it }
                cancel.onAwait {
                    // The exception thrown here leaves coroutineScope, which also cancels the
                    // child. The explicit cancel stops the listener wait straight away.
                    callbackDeferred.cancel()
                    throw AuthException(AuthErrorCode.USER_CANCELLED, "sign-in cancelled")
                }
            }
        } ?: throw AuthException(AuthErrorCode.TIMED_OUT, "authorization callback timed out")
        val tokens = when (callback) {
            is CallbackResult.ProviderError -> {
                logger.warn("auth_callback_rejected", "error" to callback.error)
                throw AuthException(AuthErrorCode.CALLBACK_REJECTED, "provider returned an error callback")
            }
            is CallbackResult.Code -> {
                // A callback with a null state never matches. The state check must happen before
                // the code is exchanged.
                if (!constantTimeEquals(callback.state, stateValue)) {
                    throw AuthException(AuthErrorCode.STATE_MISMATCH, "callback state did not match")
                }
                tokenEndpoint.exchangeAuthorizationCode(
                    clientId = config.clientId,
                    code = callback.code,
                    codeVerifier = pkce.verifier,
                    redirectUri = listener.redirectUri,
                )
            }
        }
        applyTokens(tokens)
        // This is set only once the tokens have been applied and saved. A failed sign-in leaves
        // the previous method in place.
        lastSignInMethod = tokens.method // which path was taken
        // Remember that this machine has signed in before, so the next Sign In goes straight to
        // the sign-in screen. Best-effort: the session is already established.
        runCatching { history.recordSignedIn() }.onFailure {
            logger.warn("auth_signin_history_not_saved", "cause" to it::class.simpleName)
        }
        logger.info("auth_signin_succeeded", "organizationId" to tokens.organizationId)
    }

    /** How the last session was established. */
    @Volatile
    override var lastSignInMethod: SignInMethod? = null
        private set

    override suspend fun accessToken(): String {
        currentToken()?.let { return it } // fast path: no lock for a still-valid token
        return refreshMutex.withLock {
            // Re-check: a refresh we were queued behind may have just run.
            currentToken()?.let { return@withLock it }
            val session = current ?: throw AuthException(
                AuthErrorCode.NOT_AUTHENTICATED,
                "not signed in",
            )
            // A plain refresh stays in the session's own organization. Only switchOrganization
            // asks for a different one.
            refreshLocked(session, session.organizationId).accessToken
        }
    }

    override suspend fun switchOrganization(organizationId: String): AuthSessionState =
        refreshMutex.withLock {
            val session = current ?: throw AuthException(
                AuthErrorCode.NOT_AUTHENTICATED,
                "not signed in",
            )
            // Same exchange as a refresh, scoped to the requested organization.
            refreshLocked(session, organizationId)
            logger.info("auth_org_switched", "organizationId" to organizationId)
            mutableState.value
        }

    /**
     * One refresh-token exchange + recovery handling. Must be called under [refreshMutex] with
     * [session] captured inside it, so the refresh token is read and written consistently.
     */
    private suspend fun refreshLocked(session: PersistedSession, organizationId: String?): TokenResult {
        val result = try {
            withContext(ioDispatcher) {
                tokenEndpoint.refresh(
                    clientId = config.clientId,
                    refreshToken = session.refreshToken,
                    organizationId = organizationId,
                )
            }
        } catch (e: AuthException) {
            // A retryable failure reports the session's current organization, not the one
            // requested. The refresh token is kept so a later call can retry.
            if (e.retryable) {
                // Provider/network failure keeps the session so the call can be retried.
                mutableState.value = AuthSessionState.ProviderUnavailable(session.organizationId)
                logger.warn("auth_refresh_transient", "code" to e.code.name)
            } else {
                // Invalid/expired refresh token: the session is dead.
                clearLocal()
                mutableState.value = AuthSessionState.SignedOut(SignedOutReason.REFRESH_INVALID_GRANT)
                logger.warn("auth_refresh_invalid_grant")
            }
            // The error is rethrown in both branches, so callers still see it after the state
            // change.
            throw e
        }
        applyTokens(result)
        return result
    }

    override suspend fun signOut(): SignOutResult {
        // The session id is captured first because clearLocal nulls current. If nobody is signed
        // in, logout receives a null sessionId.
        val sessionToRevoke = refreshMutex.withLock {
            val sessionId = current?.sessionId
            // Local clear strictly precedes the provider attempt: even if the provider call fails,
            // this machine is already signed out.
            clearLocal()
            mutableState.value = AuthSessionState.SignedOut(SignedOutReason.USER_SIGNED_OUT)
            sessionId
        }
        return try {
            withContext(ioDispatcher) {
                tokenEndpoint.logout(clientId = config.clientId, sessionId = sessionToRevoke)
            }
            logger.info("auth_signout_revoked")
            SignOutResult.RevokedAtProvider
        } catch (e: Exception) {
            // Any failure counts as unreachable. The code is logged only for an AuthException and
            // is null otherwise.
            logger.warn("auth_signout_provider_unreachable", "code" to (e as? AuthException)?.code?.name)
            SignOutResult.ClearedLocallyProviderUnreachable
        }
    }

    private fun currentToken(): String? {
        val token = accessToken ?: return null
        val now = clock.millis()
        // Tokens count as expired 30 s early. With an expiry of 1_000_000 ms the token is returned
        // only while now < 970_000. An expiry of 0 (after restore or clearLocal) always yields
        // null, which forces a refresh.
        return if (now < accessTokenExpiresAtMillis - EXPIRY_SKEW_MILLIS) token else null
    }

    private suspend fun applyTokens(result: TokenResult) {
        val merged = mergeIdentity(result)
        val session = PersistedSession(
            subject = result.subject,
            sessionId = result.sessionId,
            organizationId = result.organizationId,
            refreshToken = result.refreshToken,
            displayName = merged?.displayName,
            displayEmail = merged?.displayEmail,
        )
        // The session is persisted before memory is updated. If save throws, the in-memory
        // session, identity and state keep their previous values.
        withContext(ioDispatcher) { sessionStore.save(session) }
        current = session
        mutableIdentity.value = merged
        accessToken = result.accessToken
        accessTokenExpiresAtMillis = result.accessTokenExpiresAtMillis
        mutableState.value = AuthSessionState.Active(
            subject = result.subject,
            organizationId = result.organizationId,
            sessionId = result.sessionId,
            accessTokenExpiresAtMillis = result.accessTokenExpiresAtMillis,
        )
    }

    /**
     * Missing display fields fall back to the previous session's, but only for the same subject:
     * a subject swap is a different user and never inherits the old identity.
     */
    private fun mergeIdentity(result: TokenResult): AccountIdentity? {
        // Display fields carry over only when the subject is unchanged.
        val previous = current?.takeIf { it.subject == result.subject }
        return AccountIdentity(
            subject = result.subject,
            displayName = result.displayName ?: previous?.displayName,
            displayEmail = result.displayEmail ?: previous?.displayEmail,
        ).takeUnless { it.isEmpty }
    }

    private fun clearLocal() {
        accessToken = null
        accessTokenExpiresAtMillis = 0L
        current = null
        mutableIdentity.value = null
        sessionStore.clear()
    }

    private fun bindWithRetry(): LoopbackRedirectListener {
        var last: AuthException? = null
        // Makes at most bindRetries attempts. A non-retryable bind error is thrown at once, and
        // otherwise the last retryable error is thrown. With bindRetries = 0 no bind is tried and
        // PORT_UNAVAILABLE is thrown.
        repeat(bindRetries) { attempt ->
            try {
                return listenerFactory.bind(config.callbackPath)
            } catch (e: AuthException) {
                if (!e.retryable) throw e
                last = e
                // The attempt number is logged 1-based.
                logger.warn("auth_loopback_bind_retry", "attempt" to attempt + 1)
            }
        }
        throw last ?: AuthException(AuthErrorCode.PORT_UNAVAILABLE, "loopback port unavailable")
    }

    private fun constantTimeEquals(a: String?, b: String): Boolean {
        if (a == null) return false
        // The comparison time does not depend on where the bytes differ. Arrays of different
        // lengths simply compare unequal.
        return MessageDigest.isEqual(a.toByteArray(StandardCharsets.UTF_8), b.toByteArray(StandardCharsets.UTF_8))
    }

    companion object {
        private const val DEFAULT_BIND_RETRIES = 3
        /**
         * 900_000 ms is 15 minutes.
         */
        private const val DEFAULT_CALLBACK_TIMEOUT_MILLIS = 900_000L
        private const val SCREEN_HINT_SIGN_UP = "sign-up"

        /** Consider the access token expired this long before its exp, to absorb clock skew. */
        private const val EXPIRY_SKEW_MILLIS = 30_000L
    }
}
