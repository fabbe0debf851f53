package com.dordatro.desktop.core.agent

/**
 * Calls [onWiden] when a started batch contains a knowledge search without a sources restriction.
 */
internal class WideningHook(private val onWiden: () -> Unit) : LoopHooks {
    override suspend fun callsStarted(calls: List<StartedCall>) {
        // Fires at most once per batch, however many unrestricted searches it holds.
        val widen = calls.any {
            it.tool.value == "knowledge.search" && it.arguments.strings("sources") == null
        }
        if (widen) onWiden()
    }
}
