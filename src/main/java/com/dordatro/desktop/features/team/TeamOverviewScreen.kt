/*
 * Renders two Compose screens for Team administration from the same TeamOverviewUiState, and
 * reports user intent only through the onAction callback. Each screen chooses one body in a fixed
 * priority: loading first, then error, then the loaded overview. This means any overview still
 * held in state is hidden while loading or when an error is set. On failure, a retry line sends
 * TeamOverviewAction.Refresh, and the reload is left to whoever owns the state. Private helpers
 * lay out the seat meter, the labelled state badges and the retry line.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dordatro.desktop.core.data.team.TeamOverview
import com.dordatro.desktop.core.domain.team.TeamRole
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.LabeledValue
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.PageColumn
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Team administration home. Shows counts and enum states only.
 */
@Composable
fun TeamOverviewScreen(
    state: TeamOverviewUiState,
    onAction: (TeamOverviewAction) -> Unit,
    ownUsageLine: String? = null,
) {
    val overview = state.overview
    ScreenScaffold(
        title = "Team Overview",
        subtitle = overview?.let { Strings.teamOverviewLine(it.memberCount, it.seats.available, it.seats.reserved) },
        titleRole = TextRole.Display,
    ) {
        PageColumn {
            // The usage line is drawn above the state-dependent content, whether the screen is
            // loading, failed or loaded.
            ownUsageLine?.let { AppText(it) }
            when {
                // Branches are tested in order, so loading beats an error and both beat data. If
                // none holds, nothing is drawn below the usage line.
                state.loading -> LoadingState("Preparing Team administration…")
                state.error != null -> RetryLine(state.error) { onAction(TeamOverviewAction.Refresh) }
                overview != null -> OverviewBody(overview)
            }
        }
    }
}

/**
 * Billing state for awareness only; subscription and payment edits happen on the Owner's web
 * billing surface, not in this app.
 */
@Composable
fun TeamBillingScreen(
    state: TeamOverviewUiState,
    onAction: (TeamOverviewAction) -> Unit,
) {
    val overview = state.overview
    ScreenScaffold(
        title = "Billing",
        subtitle = overview?.let { Strings.teamBillingStateLabel(it.billingState) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
            // This notice is shown in every state, including loading and error, because it sits
            // outside the when.
            AppText(
                "Billing state is shown for awareness only. Subscription and payment details are managed " +
                    "by the purchasing Owner on the Dordatro web billing surface; no payment information " +
                    "is available in this app, and Admins cannot see payment details.",
                modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
            )
            when {
                state.loading -> LoadingState("Preparing Team administration…")
                state.error != null -> RetryLine(state.error) { onAction(TeamOverviewAction.Refresh) }
                overview != null -> {
                    StateRow("Billing state", Strings.teamBillingStateLabel(overview.billingState), teamBillingStateTone(overview.billingState))
                    // Only the Owner sees the portal hint. Every other role sees just the state
                    // badge.
                    if (overview.role == TeamRole.OWNER) {
                        AppText(
                            "As the Owner, manage the subscription from the web billing portal you used at purchase.",
                            modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun OverviewBody(overview: TeamOverview) {
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxl)) {
        FormGroup("Seats") {
            // A total of zero skips the meter, which avoids dividing by zero. The Seats heading
            // then renders with no content.
            if (overview.seats.total > 0) {
                // The fraction is clamped to the range 0 to 1. For example, 12 active of 10 total
                // gives 1.2, which shows as a full bar. The reserved caption appears only when at
                // least one seat is reserved.
                MeterRow(
                    label = "Seats in use",
                    value = Strings.teamSeatsMeterValue(overview.seats.active, overview.seats.total),
                    fraction = (overview.seats.active.toFloat() / overview.seats.total).coerceIn(0f, 1f),
                    caption = if (overview.seats.reserved > 0) Strings.teamSeatsReservedCaption(overview.seats.reserved) else null,
                )
            }
        }
        FormGroup("This Team") {
            // Each badge's tone comes from a mapping function on the same enum value as its label,
            // so the label and colour always describe the same state.
            StateRow("Organization state", Strings.teamSetupStateLabel(overview.organizationState), teamOrganizationStateTone(overview.organizationState))
            StateRow("Billing state", Strings.teamBillingStateLabel(overview.billingState), teamBillingStateTone(overview.billingState))
            LabeledValue("Your role", roleLabel(overview.role))
            AppText(
                "Counts reflect the server's current records. Recent identity-provider or billing changes can take a short time to appear here.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
    }
}

@Composable
private fun StateRow(label: String, value: String, tone: BadgeTone) {
    // The row fills the width, and the weighted spacer takes all leftover space. This pushes the
    // badge to the right edge, opposite its label.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AppText(label, role = TextRole.Caption, tone = ContentTone.Secondary)
        Spacer(Modifier.weight(1f))
        StatusBadge(value, tone)
    }
}

@Composable
private fun RetryLine(message: String, onRetry: () -> Unit) {
    // The message is shown as an error with a fixed Try Again action that calls onRetry.
    StatusLine(StatusKind.Error, message, actionLabel = "Try Again", onAction = onRetry)
}
