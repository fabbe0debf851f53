/*
 * Maps a device-token SyncException to the AIError the provider surfaces, and logs only the error
 * code's name when no specific mapping applies.
 */
@file:JvmName("DordatroAiProviderKt")

package com.dordatro.desktop.core.ai.dordatro

import com.dordatro.desktop.core.ai.AIError
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.logging.Logger

public fun deviceTokenRefusal(e: SyncException, logger: Logger): AIError = when (e.code) {
    SyncErrorCode.ENTITLEMENT_INACTIVE -> AIError.NotEntitled
    SyncErrorCode.ACCOUNT_SIGNED_OUT -> AIError.PersonalRouteNotEligible(RouteDenial.NOT_SIGNED_IN)
    // Revoked and unapproved devices both map to the same refusal.
    SyncErrorCode.DEVICE_REVOKED,
    SyncErrorCode.DEVICE_NOT_APPROVED,
    -> AIError.DeviceNotAllowed

    else -> {
        logger.warn("dordatro_ai_credentials_unavailable", "cause" to e.code.name)
        // Any other code counts as an authentication failure.
        AIError.AuthenticationFailed
    }
}
