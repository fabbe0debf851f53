package com.dordatro.desktop.core.ai.agent

/**
 * The per-run handle an [AgentModelProvider] hands back from [prepareRun].
 */
fun interface PreparedRun {

    /**
     * Releases the run's handle if nothing used it.
     */
    fun releaseIfUnused()
}
