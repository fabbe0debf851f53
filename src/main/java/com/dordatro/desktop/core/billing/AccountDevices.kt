/*
 * A snapshot of an account's devices: server time, limit and used counts, moves, standing, and an
 * optional replacing device with its time.
 */
package com.dordatro.desktop.core.billing

import java.time.Instant

data class AccountDevices(
    val serverTime: Instant,
    val limit: Int,
    val used: Int,
    val moves: DeviceMoves,
    val devices: List<AccountDevice>,
    val standing: DeviceStanding,
    val replacedBy: ReplacingDevice?,
    val replacedAt: Instant?,
)
