package com.dordatro.desktop.core.agent.ledger

/** A closed arithmetic vocabulary; each operation bounds how many inputs it accepts. */
enum class DerivationOp(
    val arity: IntRange,
) {
    /**
     * Ranges are inclusive; only COUNT accepts a single input.
     */
    SUM(2..16),
    DIFFERENCE(2..2),
    PRODUCT(2..8),
    RATIO(2..2),
    PERCENT_OF(2..2),
    PERCENT_CHANGE(2..2),
    COUNT(1..64),
}
