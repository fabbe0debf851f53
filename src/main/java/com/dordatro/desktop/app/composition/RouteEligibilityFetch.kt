package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.billing.RouteEligibilityAnswer

/** Fetches the chat route's eligibility through the app dependencies. */
internal class RouteEligibilityFetch(private val appDependencies: AppDependencies) {
    /**
     * Nothing is cached here; every call asks the app dependencies again.
     */
    suspend operator fun invoke(): RouteEligibilityAnswer =
        appDependencies.fetchRouteEligibility()
}
