/*
 * Enumerates the three seat consumption kinds: LIVE, RESERVED and NONE.
 */
package com.dordatro.desktop.core.domain.team

enum class SeatConsumption {
    LIVE,
    RESERVED,
    NONE,
}
