package com.dordatro.desktop.core.billing

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Control-plane client for the personal account: resolve, status reads, the catalog,
 * purchases, the trial start and the device snapshot. The endpoint is loaded lazily per
 * call; a null endpoint fails with [AccountErrorCode.SERVER_UNAVAILABLE]. The session
 * bearer is minted per call from [IdentitySessionProvider] and never stored. The account
 * and device snapshots are cached against the signed-in subject and cleared on a subject
 * switch or [clear].
 */
class PersonalAccountService(
    private val identity: IdentitySessionProvider?,
    private val endpoint: suspend () -> AccountEndpoint?,
    private val clock: Clock,
    private val logger: Logger,
) {
    /** Whether a sign-in provider is wired at all. */
    val configured: Boolean get() = identity != null

    /**
     * The subject of an Active session. Null on every other state.
     */
    fun signedInSubject(): String? = (identity?.state?.value as? AuthSessionState.Active)?.subject

    /** Whether there is a session (Active or ProviderUnavailable). */
    fun hasSession(): Boolean {
        val state = identity?.state?.value
        // A ProviderUnavailable session counts here, but signedInSubject is null for it, so
        // account calls still fail with NOT_SIGNED_IN.
        return state is AuthSessionState.Active || state is AuthSessionState.ProviderUnavailable
    }

    // Last-known-good snapshot.
    private val cached = MutableStateFlow<AccountSnapshot?>(null)
    val snapshot: StateFlow<AccountSnapshot?> = cached.asStateFlow()

    private val cachedDevices = MutableStateFlow<DevicesSnapshot?>(null)
    val devices: StateFlow<DevicesSnapshot?> = cachedDevices.asStateFlow()

    /**
     * Resolves the personal account and caches the result.
     */
    suspend fun resolve(): PersonalAccountStatus = withAccount { call ->
        val status = call.api.resolvePersonal(call.bearer)
        publish(call, status)
        status
    }

    /**
     * Reads the personal account status and caches the result.
     */
    suspend fun refresh(): PersonalAccountStatus? = withAccount { call ->
        val status = call.api.personalStatus(call.bearer)
        publish(call, status)
        status
    }

    /** The commercial catalog. No account needed. */
    suspend fun catalog(): CommercialCatalog =
        endpoint()?.catalog() ?: throw AccountException(AccountErrorCode.SERVER_UNAVAILABLE, "no control plane")

    /**
     * Starts a purchase of [planCode]; the client sends only the plan code.
     */
    suspend fun startPurchase(planCode: String): StartedPurchase = withAccount { call ->
        call.api.startPurchase(call.bearer, planCode)
    }

    /** State of the purchase [intentId]. */
    suspend fun purchaseState(intentId: String): PurchaseState = withAccount { call ->
        call.api.purchaseState(call.bearer, intentId)
    }

    /**
     * Starts the trial, then re-resolves the account and caches the resulting state.
     */
    suspend fun startTrial(deviceId: String): PersonalAccountStatus = withAccount { call ->
        call.api.startTrial(call.bearer, deviceId)
        // The startTrial response is not used; the returned and cached status comes from this
        // resolve read.
        val status = call.api.resolvePersonal(call.bearer)
        publish(call, status)
        status
    }

    /**
     * Refreshes the device snapshot and returns it. Null when no account status could be
     * read. The result is published only while the subject and generation still match the
     * call's, so a stale response can't paint under a new account.
     */
    suspend fun refreshDevices(deviceId: String, localIdentityId: String?): AccountDevices? = withAccount { call ->
        val status = call.api.personalStatus(call.bearer)
        publish(call, status)
        // The device list is fetched only when an account status was read; a null status leaves
        // the result null.
        val fetched = if (status == null) null else call.api.accountDevices(call.bearer, deviceId)
        // A device whose local identity differs from the account read here belongs to
        // another account, so its standing is OtherAccount, not the raw standing.
        val read = if (fetched != null && localIdentityId != null && localIdentityId != status?.personalIdentityId) {
            fetched.copy(standing = DeviceStanding.OTHER_ACCOUNT)
        } else {
            fetched
        }
        // Only publish if the generation and subject are still this call's.
        if (signedInSubject() == call.subject && generation.get() == call.generation) {
            // A null result is published too, so the device snapshot then holds no devices for
            // this subject.
            cachedDevices.value = DevicesSnapshot(call.subject, read, clock.instant())
        }
        read
    }

    /**
     * Clears both caches (sign-out / provider switch) and bumps [generation], so no
     * response fetched under the previous generation can publish after the reset.
     */
    fun clear() {
        generation.incrementAndGet()
        cached.value = null
        cachedDevices.value = null
    }

    /**
     * Per-call inputs captured by [withAccount]: the subject, the generation at capture
     * time, the per-call bearer and the endpoint.
     */
    private class AccountCall(
        val subject: String,
        val generation: Long,
        val bearer: String,
        val api: AccountEndpoint,
    )

    // Captures subject, then generation, then the lazy endpoint and the per-call bearer,
    // and runs [block] with them. NOT_SIGNED_IN = no provider, no session or no bearer;
    // SERVER_UNAVAILABLE = no control plane.
    private suspend fun <T> withAccount(block: suspend (AccountCall) -> T): T {
        val provider = identity ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign-in not configured")
        val subject = signedInSubject() ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "not signed in")
        // If the cache belongs to another subject, clear it before capturing the generation.
        val previous = cached.value?.subject ?: cachedDevices.value?.subject
        /**
         * Clearing here bumps the generation before this call captures it, so this call's own
         * results still publish under the new subject.
         */
        if (previous != null && previous != subject) clear()
        // Capture the generation before the (possibly suspending) endpoint load and token mint.
        val startedGeneration = generation.get()
        val api = endpoint() ?: throw AccountException(AccountErrorCode.SERVER_UNAVAILABLE, "no control plane")
        /**
         * Only AuthException is mapped to NOT_SIGNED_IN; any other failure from the token mint
         * propagates unchanged.
         */
        val bearer = try {
            provider.accessToken() ?: throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "not signed in")
        } catch (e: AuthException) {
            logger.warn("account_bearer_unavailable", "code" to e.code.name)
            throw AccountException(AccountErrorCode.NOT_SIGNED_IN, "sign in again", e)
        }
        return block(AccountCall(subject, startedGeneration, bearer, api))
    }

    // A reset advances the generation, so any response fetched under an older generation
    // is dropped — including an A->B->A switch, where a subject-equality check alone would
    // paint the first account's response under the second. The subject check stays as an
    // independent guard.
    private val generation = java.util.concurrent.atomic.AtomicLong(0)
    private fun publish(call: AccountCall, status: PersonalAccountStatus?) {
        // A null status still publishes, replacing any earlier non-null snapshot for the same
        // subject with a null status.
        if (signedInSubject() != call.subject || generation.get() != call.generation) return
        cached.value = AccountSnapshot(call.subject, status, clock.instant())
    }
}
