package com.dordatro.desktop.core.agent.ledger

/** Per-sequence coverage, declared in upgrade order so a larger [code] is a stronger observation. */
enum class CoverageState(val code: Int) {
    /**
     * Codes are packed in 3 bits and used as array indices, so they must stay contiguous within
     * 0..7.
     */
    NOT_VISITED(0),
    STRUCTURE_ONLY(1),
    EXTRACTIVE_PREVIEW(2),
    RAW_OBSERVED(3),
    UNREADABLE(4),
}
