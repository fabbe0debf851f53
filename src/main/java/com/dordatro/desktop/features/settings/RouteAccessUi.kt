package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.ai.eligibility.RouteDenial

/** Whether the AI route chosen on this machine is allowed, as Settings shows it. */
sealed interface RouteAccessUi {
	/** The route check hasn't returned yet. */
	data object Checking : RouteAccessUi

	/** The route check allowed the route. */
	data object Allowed : RouteAccessUi

	/** The route check denied the route, with the reason. */
	data class Denied(val reason: RouteDenial) : RouteAccessUi
}
