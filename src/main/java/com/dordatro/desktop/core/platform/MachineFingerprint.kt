package com.dordatro.desktop.core.platform

/**
 * A stable identity for this machine, or null when none is available.
 */
fun interface MachineFingerprint {
    /**
     * Callers must handle null, which None always returns.
     */
    fun current(): String?

    companion object {
        /** No fingerprint available. */
        val None: MachineFingerprint = MachineFingerprint { null }
    }
}
