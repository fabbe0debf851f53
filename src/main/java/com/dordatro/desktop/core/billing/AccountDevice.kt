/*
 * One registered account device: its identifiers, platform, state, registration time, replaceable
 * flag and isSelf flag.
 */
package com.dordatro.desktop.core.billing

import java.time.Instant

data class AccountDevice(
    val deviceId: String,
    val displayName: String,
    val platform: String,
    val state: AccountDeviceState,
    val replaceable: Boolean,
    val registeredAt: Instant,
    val isSelf: Boolean,
)
