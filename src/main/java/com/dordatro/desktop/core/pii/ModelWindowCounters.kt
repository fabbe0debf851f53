package com.dordatro.desktop.core.pii

/**
 * Live window counters: how many windows were run and how many were reused.
 */
interface ModelWindowCounters {
    /**
     * The two values are read separately and may not describe the same moment.
     */
    val windowsRun: Long
    val windowsReused: Long
}
