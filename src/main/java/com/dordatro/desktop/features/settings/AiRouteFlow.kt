/*
 * Turns a flow of stored settings into a flow of routes, mapping each settings value as it
 * arrives.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.settings.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AiRouteFlow(
    private val upstream: Flow<AppSettings>,
) : Flow<AiRoute?> {
    override suspend fun collect(collector: FlowCollector<AiRoute?>) {
        // Each collect call starts its own collection of upstream.
        upstream.collect(AiRouteMapper(collector))
    }
}
