package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred

import com.dordatro.desktop.core.billing.AccountErrorCode
import com.dordatro.desktop.core.billing.AccountException
import com.dordatro.desktop.core.billing.ClaimTarget
import com.dordatro.desktop.core.logging.Logger

import java.util.concurrent.CancellationException

/**
 * The "Use this device" action: claim this signed-in device, with
 * `replaceDeviceId` set when a device is being replaced. Returns a sealed
 * [UseThisDevice] outcome.
 *
 * On success it discards the cached eligibility and invalidates this device's
 * access token ([invalidateDeviceToken]) so the next fetch carries the new
 * claim. It then calls [refreshStanding] and **swallows** any failure other
 * than cancellation, so a failed refresh never turns a successful claim into
 * an error.
 *
 * Each [AccountErrorCode] of a refused claim maps to a [UseThisDevice] state.
 */
@StabilityInferred(parameters = 1)
class UseThisDeviceUseCase(
    private val claim: suspend (ClaimTarget) -> Unit,
    private val discardEligibility: () -> Unit,
    private val invalidateDeviceToken: () -> Unit,
    private val refreshStanding: suspend () -> Unit,
    private val logger: Logger,
) {
    suspend fun run(target: ClaimTarget): UseThisDevice {
        val outcome = try {
            claim(target)
            // replacedOther reflects only whether a replacement was requested, not anything the
            // claim reports back.
            UseThisDevice.Moved(replacedOther = target.replaceDeviceId != null)
        } catch (e: CancellationException) {
            // Must come before the generic catch, or a cancelled claim would be reported as
            // Offline instead of cancelling the caller.
            throw e
        } catch (e: AccountException) {
            refusal(e.code)
        } catch (e: Exception) {
            // A non-account failure is reported as offline.
            logger.warn("device_claim_failed", "cause" to e.javaClass.kotlin.simpleName)
            UseThisDevice.Offline
        }

        // Refusals and Offline leave the cached eligibility and device token untouched; only a
        // completed claim invalidates them.
        if (outcome is UseThisDevice.Moved) {
            // Clear the stale eligibility, then invalidate the device token so
            // the next fetch carries the new claim.
            discardEligibility()
            invalidateDeviceToken()
            logger.info("device_claimed", "replaced" to outcome.replacedOther)
        }

        // Always refresh the Standings, never fail the call: a refresh failure
        // must not undo the outcome above. CancellationException is re-thrown
        // (swallowing it breaks coroutine cancellation); every other failure is
        // ignored.
        runCatching { refreshStanding() }
            .onFailure { if (it is CancellationException) throw it }

        return outcome
    }

    /**
     * Maps the error code of a refused claim to its state. For
     * [AccountErrorCode.ACCOUNT_DEVICE_CONFLICT] the outcome is
     * [UseThisDevice.OtherAccount], which names no account.
     */
    private fun refusal(code: AccountErrorCode): UseThisDevice {
        // Only the code name is logged, not the exception message.
        logger.info("device_claim_refused", "code" to code.name)
        // Codes not listed fall to Failed with the code kept, so a new AccountErrorCode still
        // compiles and reaches the caller.
        return when (code) {
            AccountErrorCode.DEVICE_SWITCH_LIMIT_REACHED -> UseThisDevice.MoveLimitReached
            AccountErrorCode.DEVICE_NOT_REPLACEABLE -> UseThisDevice.NotReplaceable
            AccountErrorCode.DEVICE_LIMIT_REACHED -> UseThisDevice.NoFreePlace
            AccountErrorCode.DEVICE_REVOKED -> UseThisDevice.Removed
            AccountErrorCode.ACCOUNT_DEVICE_CONFLICT -> UseThisDevice.OtherAccount
            // Both plan codes collapse into one state, so the caller cannot tell them apart.
            AccountErrorCode.PLAN_UPGRADE_REQUIRED, AccountErrorCode.PLAN_NOT_AVAILABLE -> UseThisDevice.NeedsPlan
            AccountErrorCode.NOT_SIGNED_IN -> UseThisDevice.SignInNeeded
            // Outages map to Offline rather than Failed.
            AccountErrorCode.NETWORK_UNAVAILABLE, AccountErrorCode.SERVER_UNAVAILABLE -> UseThisDevice.Offline
            else -> UseThisDevice.Failed(code)
        }
    }
}
