package com.dordatro.desktop.core.platform

/**
 * Resident-set size of a process in bytes, or null when it isn't available.
 */
interface ProcessMemoryProbe {
    /**
     * Null is an expected answer, not an error, so every caller needs a fallback.
     */
    fun residentSetBytes(pid: Long): Long?
}
