package com.dordatro.desktop.app.shell

import androidx.compose.runtime.Composable
import com.dordatro.desktop.app.navigation.SettingsPane
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.core.reporting.UsageReporter
import com.dordatro.desktop.features.settings.PlanBillingAction
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.SidebarNavRow
import com.dordatro.desktop.ui.design.DordatroGlyphs

/**
 * UPGRADE shows a day countdown only when trialDaysLeft is given; a null value falls back to plain
 * "Upgrade".
 */
@Composable
fun SidebarAccountRowButton(row: SidebarAccountRow, trialDaysLeft: Int? = null, onClick: () -> Unit) {
    val label = when (row) {
        SidebarAccountRow.SIGN_IN -> "Sign In"
        SidebarAccountRow.START_TRIAL -> "Start free trial"
        SidebarAccountRow.UPGRADE -> trialDaysLeft?.let { Strings.sidebarUpgradeDaysLeft(it) } ?: "Upgrade"
    }
    SidebarNavRow(
        label = label,
        icon = if (row == SidebarAccountRow.SIGN_IN) DordatroGlyphs.navSignIn else DordatroGlyphs.navUpgrade,
        selected = false,
        onClick = onClick,
        emphasized = true,
    )
}

/**
 * The single entry for every sidebar account CTA. Opens the Plan & Billing pane, then hands the
 * row's own action (sign-in, start-trial or show plans) to the Plan & Billing handler. A start-trial
 * click is also reported as usage.
 */
internal fun openSidebarAccountRow(
    row: SidebarAccountRow,
    openSettings: (SettingsPane) -> Unit,
    planBilling: (PlanBillingAction) -> Unit,
    usage: UsageReporter,
) {
    // Only START_TRIAL is reported; sign-in and upgrade clicks produce no usage event.
    if (row == SidebarAccountRow.START_TRIAL) usage.track(UsageEvent.SidebarStartTrialClicked)
    // The pane opens before the action is handed on, so the handler runs with Plan & Billing
    // already showing.
    openSettings(SettingsPane.PlanBilling)
    val action = when (row) {
        SidebarAccountRow.SIGN_IN -> PlanBillingAction.SignIn
        SidebarAccountRow.START_TRIAL -> PlanBillingAction.StartTrial
        SidebarAccountRow.UPGRADE -> PlanBillingAction.ShowPlans
    }
    planBilling(action)
}
