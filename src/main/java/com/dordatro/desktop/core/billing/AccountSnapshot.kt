package com.dordatro.desktop.core.billing

import java.time.Instant

/**
 * The last fetched [PersonalAccountStatus] for [subject], with the time it was fetched.
 */
data class AccountSnapshot(
    val subject: String,
    val status: PersonalAccountStatus?,
    val fetchedAt: Instant,
)
