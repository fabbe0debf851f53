/*
 * Lists the possible plan states as a closed set: only Active and Trial carry data, and the other
 * cases are singletons.
 */
package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.PlanInterval
import com.dordatro.desktop.core.billing.PlanTier
import java.time.Instant

/**
 * Because it is sealed, an exhaustive when over it must handle all seven cases.
 */
sealed interface CurrentPlanUi {
    data object Unknown : CurrentPlanUi

    data object Loading : CurrentPlanUi

    data object None : CurrentPlanUi

    data object Inactive : CurrentPlanUi

    data class Active(val tier: PlanTier, val interval: PlanInterval, val paidThrough: Instant) : CurrentPlanUi
    data class Trial(val endsAt: Instant) : CurrentPlanUi
    data object TrialEnded : CurrentPlanUi
}
