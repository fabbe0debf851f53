@file:JvmName("AppShellUiStateKt")

package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.features.ask.AskAccountPlan

/**
 * Which line the bottom of the sidebar shows:
 *
 * - a known session that is neither active nor provider-unavailable ⇒ [SidebarAccountRow.SIGN_IN];
 * - otherwise, when the plan can be upgraded ⇒ [SidebarAccountRow.START_TRIAL] if a trial is
 *   offered, else [SidebarAccountRow.UPGRADE];
 * - anything else ⇒ `null`.
 */
fun sidebarAccountRow(
    session: AuthSessionState?,
    accountPlan: AskAccountPlan?,
    trialOffered: Boolean,
): SidebarAccountRow? = when {
    // A null session skips sign-in and falls through to the plan checks. Sign-in outranks any
    // upgrade prompt.
    session != null && session !is AuthSessionState.Active &&
        session !is AuthSessionState.ProviderUnavailable -> SidebarAccountRow.SIGN_IN
    // A null plan and a plan that cannot upgrade both hide the row.
    accountPlan?.canUpgrade != true -> null
    trialOffered -> SidebarAccountRow.START_TRIAL
    else -> SidebarAccountRow.UPGRADE
}
