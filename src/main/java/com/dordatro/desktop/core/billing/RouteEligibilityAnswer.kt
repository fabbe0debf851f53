/*
 * Holds an eligibility verdict, optional denial reason, server time, optional expiry and
 * capabilities.
 */
package com.dordatro.desktop.core.billing

import java.time.Instant

data class RouteEligibilityAnswer(
    val eligible: Boolean,
    val denial: RouteEligibilityDenial?,
    val serverTime: Instant,
    val validUntil: Instant?,
    val capabilities: Set<AccountCapability>
)
