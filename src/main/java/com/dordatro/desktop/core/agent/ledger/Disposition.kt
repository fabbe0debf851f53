/*
 * Outcomes for agenda obligations; dispose never accepts PENDING, and REPRESENTED needs supports.
 */
package com.dordatro.desktop.core.agent.ledger

enum class Disposition {
    PENDING,
    REPRESENTED,
    NO_MATCH,
    INSUFFICIENT,
    UNREADABLE,
    OUT_OF_SCOPE,
    OMITTED,
}
