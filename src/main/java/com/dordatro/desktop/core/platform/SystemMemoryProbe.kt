package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.ai.local.SystemMemory

/**
 * Point-in-time read of this machine's memory. A probe seam so callers are decidable without the real machine
 * state.
 */
interface SystemMemoryProbe {
    /**
     * Each call takes a new reading, so two calls may disagree.
     */
    fun read(): SystemMemory
}
