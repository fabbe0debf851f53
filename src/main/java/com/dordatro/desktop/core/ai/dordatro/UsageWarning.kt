package com.dordatro.desktop.core.ai.dordatro

/**
 * Warning level for a usage window. [AT_80] is the ≈80% "close to your limit"
 * heads-up; [EXHAUSTED] means the window's allowance is spent.
 */
enum class UsageWarning {
    NONE,
    /**
     * With an allowance of 1000, this applies at roughly 800 used.
     */
    AT_80,
    EXHAUSTED,
}
