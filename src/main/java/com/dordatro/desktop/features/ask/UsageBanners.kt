/*
 * Picks at most one usage banner for the Ask screen: it builds a candidate for each metered window
 * in the usage view and keeps the most severe one.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.core.ai.dordatro.DordatroAiUsageService
import com.dordatro.desktop.core.ai.dordatro.UsageWarning

/**
 * The usage notice for the resolved route: only Dordatro AI meters usage, so every other route, an
 * unknown route or a missing snapshot shows none. Of the trial day, the member cap and the pool,
 * the window nearest its limit speaks; below its warning level nothing shows. While a run is under
 * way its reservation is still pending.
 */
internal fun usageBannerFor(
    resolved: AiRoute?,
    snapshotState: DordatroAiUsageService.UsageSnapshot?,
    executionRunning: Boolean,
): AskUsageBanner? {
    if (resolved != AiRoute.DORDATRO_AI) return null
    val view = snapshotState?.view ?: return null
    val windows = buildList {
        view.trialDay?.let { add(AskUsageBanner(it.warning, it.used, it.allowance, it.endsAt, executionRunning)) }
        // A member without a cap adds no candidate, because there is no limit to measure the
        // member against.
        view.member?.let { member ->
            member.cap?.let { cap -> add(AskUsageBanner(member.warning, member.used, cap, view.periodEndsAt, executionRunning)) }
        }
        add(AskUsageBanner(view.pool.warning, view.pool.used, view.pool.allowance, view.periodEndsAt, executionRunning))
    }
    // Candidates are ranked by UsageWarning ordinal, so later constants outrank earlier ones.
    // maxByOrNull keeps the first of several equal maxima, so a trial day and a pool at the same
    // level yield the trial-day banner.
    return windows.filter { it.warning != UsageWarning.NONE }.maxByOrNull { it.warning.ordinal }
}
