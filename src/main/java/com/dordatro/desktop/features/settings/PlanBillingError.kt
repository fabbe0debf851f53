/*
 * Enumerates a closed set of plan and billing error kinds as constants with no data attached.
 */
package com.dordatro.desktop.features.settings

internal enum class PlanBillingError {
    NETWORK,
    SIGN_IN_AGAIN,
    SIGN_IN_FAILED,
    DEVICE_CONFLICT,
    DEVICE_LIMIT,
    PURCHASE_PENDING,
    ALREADY_SUBSCRIBED,
    PLAN_UNAVAILABLE,
    TRIAL_UNAVAILABLE,
    TRIAL_NOT_ELIGIBLE,
    GENERIC,
}
