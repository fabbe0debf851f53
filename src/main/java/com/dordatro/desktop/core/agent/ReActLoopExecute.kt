package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.agent.tools.ObservationEnvelope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Runs the prepared calls concurrently and collects their observations by key. */
internal suspend fun ReActLoop.runAll(
    toRun: List<CallPlan.Run>,
): Map<String, ObservationEnvelope> = coroutineScope {
    // The calls share one scope, so one failure cancels the rest; on duplicate keys the last
    // result wins.
    toRun
        .map { async { it.key to runOne(it) } }
        .awaitAll()
        .toMap()
}
