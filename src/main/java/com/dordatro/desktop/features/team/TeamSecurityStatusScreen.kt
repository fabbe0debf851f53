/*
 * Renders a team security panel from a TeamSecurityStatusUiState: a list of notifications, or a
 * loading or empty message, inline notes for device or Brain sources that could not be read, a
 * diagnostics toggle, and an optional diagnostics block. The panel keeps no state of its own.
 * Clicks leave only through onAction, as ToggleDiagnostics or Dismiss, so anything visible changes
 * only when the caller updates the state. The diagnostics block turns three count maps into sorted
 * EvidenceFact lists for bars, then lists single values, showing "unknown" for any that are null.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamDiagnosticsSnapshot
import com.dordatro.desktop.core.domain.team.TeamSecurityNotification
import com.dordatro.desktop.core.domain.team.TeamSecuritySeverity
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDivider
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.EvidenceBar
import com.dordatro.desktop.ui.components.EvidenceFact
import com.dordatro.desktop.ui.components.LabeledValue
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.SectionHeader
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Team security notifications, with an optional metadata-only diagnostics block.
 */
@Composable
fun TeamSecurityStatusPanel(
    state: TeamSecurityStatusUiState,
    onAction: (TeamSecurityStatusAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        SectionHeader("Security Notifications")
        // The announcement is drawn first and passed with assertive = true; when it is null,
        // nothing is drawn here.
        state.announcement?.let { LiveText(it, role = TextRole.Caption, assertive = true) }
        when {
            // Loading is checked first, so while loading the list is hidden even if it holds
            // notifications; the empty message shows only once loading is false.
            state.loading -> LiveText("Checking Team security state\u2026")
            state.notifications.isEmpty() -> LiveText("No security notifications.")
            else -> state.notifications.forEach { notification ->
                NotificationRow(notification, onAction)
            }
        }
        // Sources that could not be read are noted inline rather than failing the panel.
        if (state.devicesUnavailable) {
            // The two source flags are independent, so both notes can appear together below the
            // list or message.
            SourceUnavailableText("Device status could not be read with your current access; device notifications are not shown.")
        }
        if (state.brainsUnavailable) {
            SourceUnavailableText("Brain status could not be read with your current access; Brain notifications are not shown.")
        }
        // The label reflects the current showDiagnostics, but a click only emits
        // ToggleDiagnostics; the block opens only after the caller flips that flag.
        AppButton(
            if (state.showDiagnostics) "Hide Diagnostics"
            else "Show Diagnostics",
            { onAction(TeamSecurityStatusAction.ToggleDiagnostics) },
            style = ButtonStyle.Quiet,
        )
        if (state.showDiagnostics) {
            // Diagnostics may still be null here; DiagnosticsBlock shows a placeholder caption in
            // that case.
            DiagnosticsBlock(state.diagnostics)
        }
        AppDivider()
    }
}

@Composable
private fun NotificationRow(
    notification: TeamSecurityNotification,
    onAction: (TeamSecurityStatusAction) -> Unit,
) {
    // Each row holds a severity badge, the text, and a dismiss button; weight(1f) gives the text
    // all width the badge and button leave.
    Row(
        modifier = Modifier.padding(vertical = DordatroSpacing.xxs),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is looked up by the severity's name string, while the tone switches on the
        // enum itself; because the when is an expression, it must cover every severity, so adding
        // one fails to compile until a tone is chosen here.
        StatusBadge(
            Strings.teamSecuritySeverityLabel(notification.severity.name),
            tone = when (notification.severity) {
                TeamSecuritySeverity.CRITICAL -> BadgeTone.Negative
                TeamSecuritySeverity.WARNING -> BadgeTone.Attention
                TeamSecuritySeverity.INFO -> BadgeTone.Neutral
            },
        )
        AppText(
            Strings.teamSecurityNotificationText(notification.reasonToken, notification.count),
            modifier = Modifier.weight(1f),
        )
        // Dismiss identifies the notification by its reasonToken alone, not by severity or count.
        AppButton(
            "Dismiss",
            { onAction(TeamSecurityStatusAction.Dismiss(notification.reasonToken)) },
            style = ButtonStyle.Quiet,
        )
    }
}

@Composable
private fun SourceUnavailableText(message: String) {
    // A calm inline note, not a band or banner.
    AppText(message, role = TextRole.Caption, tone = ContentTone.Secondary)
}

/**
 * Diagnostics: state counts render as an [EvidenceBar], followed by single state and version rows.
 */
@Composable
private fun DiagnosticsBlock(diagnostics: TeamDiagnosticsSnapshot?) {
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        // This privacy caption shows whether or not a snapshot exists.
        AppText("Diagnostics contain states, versions and counts only, never names, content or keys.", role = TextRole.Caption, tone = ContentTone.Secondary)
        when {
            diagnostics == null -> AppText("No diagnostics are available yet.", role = TextRole.Caption)
            else -> {
                // CountBar draws nothing for a null or empty map, so a snapshot without counts
                // shows only the rows below.
                CountBar("Team devices", deviceFacts(diagnostics.deviceCounts))
                CountBar("Brain access", brainAccessFacts(diagnostics.brainAccessCounts))
                CountBar("Brains", brainLifecycleFacts(diagnostics.brainLifecycleCounts))
                Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs)) {
                    // Nullable values go through ?. so a missing value reaches DiagnosticsRow as
                    // null and prints "unknown"; enums show their name, numbers and timestamps
                    // their toString.
                    DiagnosticsRow("Effective access:", diagnostics.access?.name)
                    DiagnosticsRow("Membership state:", diagnostics.membershipState)
                    DiagnosticsRow("Membership version:", diagnostics.membershipVersion?.toString())
                    DiagnosticsRow("This device authorization:", diagnostics.deviceAuthorizationState)
                    DiagnosticsRow("Device authorization version:", diagnostics.deviceAuthorizationVersion?.toString())
                    DiagnosticsRow("Entitlement status:", diagnostics.entitlementStatus)
                    DiagnosticsRow("Commercial policy version:", diagnostics.commercialPolicyVersion?.toString())
                    DiagnosticsRow("Pending outbox entries:", diagnostics.pendingOutboxCount?.toString())
                    DiagnosticsRow("Cleanup phase:", diagnostics.purgePhase?.name)
                    DiagnosticsRow("Provider cleanup:", diagnostics.providerCleanupStatus?.name)
                    DiagnosticsRow("Last lifecycle error code:", diagnostics.lastErrorCode)
                    DiagnosticsRow("Lifecycle updated at:", diagnostics.lifecycleUpdatedAt?.toString())
                }
            }
        }
    }
}

/** One labelled evidence meter over the state counts; omitted when there are none. */
@Composable
private fun CountBar(heading: String, facts: List<EvidenceFact>) {
    // Returning early drops the heading too, so no empty labelled bar appears.
    if (facts.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
        AppText(heading, role = TextRole.Caption, tone = ContentTone.Secondary)
        EvidenceBar(facts)
    }
}

/**
 * Entries are sorted by key so the bar order does not depend on map iteration order; for example,
 * {"revoked": 1, "active": 3} yields active 3, then revoked 1. A null map gives an empty list
 * through orEmpty.
 */
private fun deviceFacts(counts: Map<String, Int>?): List<EvidenceFact> =
    counts?.entries?.sortedBy { it.key }
        ?.map { (token, n) -> EvidenceFact(Strings.evidenceFigure(n), teamDeviceStateLabel(token)) }
        .orEmpty()

/**
 * Sorting uses the enum name, so the order is alphabetical rather than declaration order.
 */
private fun brainAccessFacts(counts: Map<TeamBrainAccessState, Int>?): List<EvidenceFact> =
    counts?.entries?.sortedBy { it.key.name }
        ?.map { (state, n) -> EvidenceFact(Strings.evidenceFigure(n), teamBrainAccessLabel(state)) }
        .orEmpty()

private fun brainLifecycleFacts(counts: Map<TeamBrainLifecycle, Int>?): List<EvidenceFact> =
    counts?.entries?.sortedBy { it.key.name }
        ?.map { (state, n) -> EvidenceFact(Strings.evidenceFigure(n), teamBrainLifecycleLabel(state)) }
        .orEmpty()

@Composable
private fun DiagnosticsRow(label: String, value: String?) {
    // A null value is shown as the word "unknown".
    LabeledValue(label, value ?: "unknown")
}
