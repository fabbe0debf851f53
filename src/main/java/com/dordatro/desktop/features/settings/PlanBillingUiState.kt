package com.dordatro.desktop.features.settings

import java.time.Instant

/**
 * Everything the plan and billing section renders. [canStartTrial] and [canBuy] are derived
 * from the other fields.
 */
internal data class PlanBillingUiState(
    val account: AccountUi = AccountUi.NotConfigured,
    val plan: CurrentPlanUi = CurrentPlanUi.Unknown,
    /** When [plan] was last known; `null` until then. */
    val planAsOf: Instant? = null,
    val offers: List<PlanOfferUi> = emptyList(),
    val selectedPlanCode: String? = null,
    val purchase: PurchaseUi = PurchaseUi.Idle,
    val error: PlanBillingError? = null,
    val notice: PlanBillingNotice? = null,
    /** Whether the plan offers are shown. */
    val showPlans: Boolean = false,
    /** Label of the signed-in account, `null` when there is none. */
    val signedInAs: String? = null,
    /** Whether a trial is offered. */
    val trialOffered: Boolean = false,
    val trialStarting: Boolean = false,
    val devices: DevicesUi = DevicesUi.Hidden,
    val devicePrompt: DevicePrompt = DevicePrompt.None,
    val devicePromptDismissed: Boolean = false,
    val claim: ClaimDialogUi? = null,
    val deviceNotice: DeviceNotice? = null,
) {
    /**
     * Requires the plan to be exactly None, so an Unknown plan offers no trial. The trialStarting
     * check disables the button until the current request settles.
     */
    val canStartTrial: Boolean
        get() = account == AccountUi.SignedIn && trialOffered && !trialStarting &&
            plan == CurrentPlanUi.None

    /**
     * Only an Active plan blocks buying, so None and Unknown both allow it. Opening and Waiting
     * block a second checkout while one is in flight.
     */
    val canBuy: Boolean
        get() = account == AccountUi.SignedIn && plan !is CurrentPlanUi.Active &&
            purchase !is PurchaseUi.Opening && purchase !is PurchaseUi.Waiting &&
            selectedPlanCode != null
}
