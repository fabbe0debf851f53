package com.dordatro.desktop.core.billing

import java.time.Instant

/** Personal account status. */
data class PersonalAccountStatus(
    val personalIdentityId: String,
    val syncSpaceId: String,
    val entitlement: AccountEntitlement,
    val pendingPurchase: PendingPurchase?,
    val serverTime: Instant,
    /** Free-trial presentation; defaults to [AccountTrial.UNKNOWN]. */
    val trial: AccountTrial = AccountTrial.UNKNOWN
)
