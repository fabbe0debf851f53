package com.dordatro.desktop.core.ai.eligibility

/** The verdict on one route for the calling workspace. */
sealed interface RouteEligibility {
    data object Eligible : RouteEligibility
    /**
     * Denied always carries exactly one reason; Eligible carries none.
     */
    data class Denied(val reason: RouteDenial) : RouteEligibility
}
