package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.reporting.UsageEvent

const val DEEP_SOURCE_PROFILE = "DEEP_SOURCE"

/** The limit to offer an upgrade for, when a personal-workspace account can upgrade. */
fun AskUiState.limitUpgradeFor(error: AskUiError): UsageEvent.AskLimit? =
    if (!personalWorkspace || accountPlan?.canUpgrade != true) null
    else error.upgradeableLimit()

/** The Ask errors that the user can resolve by upgrading. */
fun AskUiError.upgradeableLimit(): UsageEvent.AskLimit? = when (this) {
    // Errors mapped to null are not offered an upgrade.
    AskUiError.AiRunLimitReached -> UsageEvent.AskLimit.RUN
    is AskUiError.AiTrialDayLimit -> UsageEvent.AskLimit.TRIAL_DAY
    is AskUiError.AiQuotaExhausted -> UsageEvent.AskLimit.TRIAL_TOTAL
    AskUiError.AiNotEntitled -> UsageEvent.AskLimit.NOT_ENTITLED
    else -> null
}
