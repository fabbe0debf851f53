/*
 * Forwards each settings value downstream as the route parsed by AiRoute.fromStorage; AiRouteFlow
 * hands this collector to its upstream.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.settings.AppSettings
import kotlinx.coroutines.flow.FlowCollector

internal class AiRouteMapper(
    private val downstream: FlowCollector<AiRoute?>,
) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        downstream.emit(AiRoute.fromStorage(value.aiRoute))
    }
}
