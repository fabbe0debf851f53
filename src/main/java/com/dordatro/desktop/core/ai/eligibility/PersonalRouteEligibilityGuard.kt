package com.dordatro.desktop.core.ai.eligibility

import com.dordatro.desktop.core.billing.AccountCapability
import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.RouteEligibilityAnswer
import com.dordatro.desktop.core.billing.RouteEligibilityDenial
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.logging.Logger

import java.time.Duration

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-request eligibility for a personal account's routes.
 *
 * Eligibility is an **expiring observation** of the server's own verdict, not a
 * stored fact: once an answer's window lapses, the next request asks again.
 *
 * Every effect is injected. [fetch] asks the server for a fresh verdict,
 * [registerDevice] installs this place when the server answers
 * `device_not_registered` (registration happens only on that answer, never as a
 * side effect of a verification request), and [subject] reports who is signed in
 * after a read. Keeping identity behind a callback makes a sign-in change
 * observable at request time — results keyed to a different subject are never
 * reused.
 */
class PersonalRouteEligibilityGuard(
    private val subject: () -> String?,
    private val fetch: suspend () -> RouteEligibilityAnswer?,
    private val registerDevice: suspend (WorkspaceId) -> Unit,
    private val logger: Logger,
    private val nanoTime: () -> Long = System::nanoTime,
    private val window: Duration = WINDOW,
) {
    private val mutex = Mutex()

    /**
     * The fast path reads this outside the mutex, so writes must be visible to other threads.
     */
    @Volatile
    private var held: Held? = null

    /** Number of verification attempts made. */
    @Volatile var checks: Int = 0
        private set

    suspend fun check(workspaceId: WorkspaceId, route: PersonalRoute): RouteEligibility {
        // Drops any held entry at once, so nothing from the previous account lingers.
        val who = subject() ?: return denied(RouteDenial.NOT_SIGNED_IN).also { discard() }
        // Fast path: a fresh observation for this account computes the capability
        // test locally.
        valid(who, workspaceId)?.let { return decide(it, route) }
        return mutex.withLock {
            // Re-check under the lock: a caller that waited may find the entry another caller just
            // stored, so concurrent requests share one fetch.
            valid(who, workspaceId)?.let { return decide(it, route) }
            try {
                refresh(who, workspaceId, route)
            } catch (e: AccountException) {
                // Only "nobody signed in" is a sign-out; every other failure is a
                // verification problem.
                denied(
                    if (e.code == AccountErrorCode.NOT_SIGNED_IN) RouteDenial.NOT_SIGNED_IN
                    else RouteDenial.VERIFICATION_UNAVAILABLE,
                )
            }
        }
    }

    fun discard() {
        held = null
    }

    private fun valid(who: String, workspaceId: WorkspaceId): Held? {
        val current = held ?: return null
        // A different signed-in identity can NEVER consume this account's answer.
        if (current.subject != who || current.workspaceId != workspaceId) {
            held = null
            return null
        }
        val age = nanoTime() - current.fetchedAtNanos
        // A negative age means the clock reading precedes the fetch; it is treated as expired
        // rather than trusted.
        if (age < 0L || age >= current.lifetimeNanos) {
            held = null
            return null
        }
        return current
    }

    private fun decide(current: Held, route: PersonalRoute): RouteEligibility =
        if (route.capability in current.capabilities) RouteEligibility.Eligible
        else RouteEligibility.Denied(RouteDenial.PLAN_REQUIRED)

    private suspend fun refresh(who: String, workspaceId: WorkspaceId, route: PersonalRoute): RouteEligibility {
        // Every caller already holds `mutex`; clear once here instead of pairing
        // each early exit with a separate invalidation decision.
        held = null
        var answer = ask() ?: return denied(RouteDenial.VERIFICATION_UNAVAILABLE)
        if (answer.denial == RouteEligibilityDenial.DEVICE_NOT_REGISTERED) {
            // Install once, then ask again WITHOUT registering a second time.
            try {
                registerDevice(workspaceId)
            } catch (e: AccountException) {
                // A failed registration does not ask again, so there is no second fetch.
                return denied(registrationDenial(e.code))
            }
            answer = ask() ?: return denied(RouteDenial.VERIFICATION_UNAVAILABLE)
        }
        val until = answer.validUntil
        // An eligible answer without validUntil cannot be given a lifetime, so it is denied. A
        // null denial maps to PLAN_REQUIRED.
        if (!answer.eligible || until == null) return denied(denialFor(answer.denial))
        // The observation never outlives the server's own claim nor the window.
        val claimLifetime = Duration.between(answer.serverTime, until).toNanos()
        val lifetime = minOf(window.toNanos(), claimLifetime)
        // A validUntil at or before serverTime means the grant has already ended.
        if (lifetime <= 0L) return denied(RouteDenial.PLAN_ENDED)
        val entry = Held(who, workspaceId, answer.capabilities, nanoTime(), lifetime)
        // Hold it for the NEXT request only if the identity it describes is still in
        // place — an answer obtained after a sign-out must not survive it.
        if (subject() == who) held = entry
        return decide(entry, route)
    }

    /// One verification attempt, degrading an account failure to null. A
    /// not-signed-in is rethrown so the caller can tell sign-in from a lapse.
    private suspend fun ask(): RouteEligibilityAnswer? {
        // Only called from refresh under the mutex, so the increment does not race. The
        // registration path counts two attempts.
        checks++
        return try {
            fetch()
        } catch (e: AccountException) {
            // Reaches the catch in check, which reports NOT_SIGNED_IN instead of
            // VERIFICATION_UNAVAILABLE.
            if (e.code == AccountErrorCode.NOT_SIGNED_IN) throw e
            logger.warn("route_eligibility_unavailable", "code" to e.code.name)
            null
        }
    }

    private fun denied(reason: RouteDenial): RouteEligibility {
        logger.info("route_eligibility_denied", "reason" to reason.name)
        return RouteEligibility.Denied(reason)
    }

    /**
     * The when is exhaustive over the enum plus null, so a new denial value fails to compile until
     * it is mapped.
     */
    private fun denialFor(denial: RouteEligibilityDenial?): RouteDenial = when (denial) {
        RouteEligibilityDenial.TRIAL_ENDED -> RouteDenial.TRIAL_ENDED
        RouteEligibilityDenial.PLAN_ENDED -> RouteDenial.PLAN_ENDED
        RouteEligibilityDenial.PLAN_REQUIRED, RouteEligibilityDenial.UNKNOWN, null -> RouteDenial.PLAN_REQUIRED
        RouteEligibilityDenial.ENTITLEMENT_REVOKED -> RouteDenial.REVOKED
        RouteEligibilityDenial.DEVICE_REVOKED -> RouteDenial.DEVICE_NO_PLACE
        // Still unregistered after the single registration attempt.
        RouteEligibilityDenial.DEVICE_NOT_REGISTERED -> RouteDenial.VERIFICATION_UNAVAILABLE
    }

    private fun registrationDenial(code: AccountErrorCode): RouteDenial = when (code) {
        AccountErrorCode.ACCOUNT_DEVICE_CONFLICT -> RouteDenial.DEVICE_CONFLICT
        // This device was not admitted.
        AccountErrorCode.DEVICE_LIMIT_REACHED -> RouteDenial.DEVICE_NO_PLACE
        AccountErrorCode.DEVICE_REVOKED -> RouteDenial.DEVICE_NO_PLACE
        AccountErrorCode.NOT_SIGNED_IN -> RouteDenial.NOT_SIGNED_IN
        else -> RouteDenial.VERIFICATION_UNAVAILABLE
    }

    /**
     * Immutable and replaced whole, so a lock-free reader never sees a mix of two answers.
     */
    private class Held(
        val subject: String,
        val workspaceId: WorkspaceId,
        val capabilities: Set<AccountCapability>,
        val fetchedAtNanos: Long,
        val lifetimeNanos: Long,
    )

    companion object {
        /**
         * How long one verdict may authorise personal-route work before the next
         * request asks again.
         */
        val WINDOW: Duration = Duration.ofMinutes(60)
    }
}
