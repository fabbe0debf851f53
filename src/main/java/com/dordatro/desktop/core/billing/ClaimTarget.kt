/*
 * Pairs an optional device id to replace with a final flag.
 */
package com.dordatro.desktop.core.billing

data class ClaimTarget(
    val replaceDeviceId: String?,
    val final: Boolean,
)
