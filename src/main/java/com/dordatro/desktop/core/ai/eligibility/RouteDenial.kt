package com.dordatro.desktop.core.ai.eligibility

/**
 * Why a route cannot send right now.
 */
enum class RouteDenial {
    NOT_SIGNED_IN,
    PLAN_REQUIRED,
    PLAN_ENDED,
    TRIAL_ENDED,
    REVOKED,
    DEVICE_CONFLICT,
    /**
     * This is the only denial where planWouldHelp is false but planBillingHelps is true.
     */
    DEVICE_NO_PLACE,
    VERIFICATION_UNAVAILABLE,
    ;

    /** True when starting/holding a plan would change the outcome. */
    val planWouldHelp: Boolean
        get() = when (this) {
            // There is no else branch, so a new denial will not compile until it is placed in one
            // group.
            NOT_SIGNED_IN, PLAN_REQUIRED, PLAN_ENDED, TRIAL_ENDED -> true
            DEVICE_CONFLICT, DEVICE_NO_PLACE, REVOKED, VERIFICATION_UNAVAILABLE -> false
        }

    /**
     * True when a plan would help ([planWouldHelp]) or when the device has no
     * place ([DEVICE_NO_PLACE]), so billing is the relevant next step.
     */
    val planBillingHelps: Boolean
        get() = planWouldHelp || this == DEVICE_NO_PLACE
}
