package com.dordatro.desktop.features.team

/**
 * Seat roll-up: seats in use ([used]) of [limit] total, plus [reserved] seats. Display-only.
 */
data class SeatSummaryUi(val used: Int, val limit: Int, val reserved: Int)
