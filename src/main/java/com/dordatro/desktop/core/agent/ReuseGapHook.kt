package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ToolId

/**
 * Loop hook that invokes [onGap] whenever a batch about to run contains a tool from the
 * `knowledge` namespace. It keeps no state of its own.
 */
internal class ReuseGapHook(private val onGap: () -> Unit) : LoopHooks {
    override suspend fun beforeBatch(tools: List<ToolId>) {
        // Fires at most once per batch, however many knowledge tools it holds; an empty batch
        // never fires.
        if (tools.any { it.namespace == "knowledge" }) onGap()
    }
}
