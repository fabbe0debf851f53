package com.dordatro.desktop.core.billing

import java.time.Instant

/**
 * Example: DODO, GRACE, paidThrough one second after at gives isPaidAt true; paidThrough equal to
 * at gives false.
 */
data class AccountEntitlement(
    val source: EntitlementSource,
    val status: EntitlementStatus,
    val planCode: String?,
    val tier: PlanTier?,
    val interval: PlanInterval?,
    val paidThrough: Instant?,
    val capabilities: Set<AccountCapability>,
) {
    /**
     * True only for a DODO-sourced grant that is ACTIVE or in GRACE and paid through a time
     * after [at].
     */
    fun isPaidAt(at: Instant): Boolean =
        source == EntitlementSource.DODO &&
            (status == EntitlementStatus.ACTIVE || status == EntitlementStatus.GRACE) &&
            paidThrough != null && paidThrough.isAfter(at)
}
