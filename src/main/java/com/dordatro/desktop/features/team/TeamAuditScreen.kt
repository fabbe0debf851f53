/*
 * Renders the team audit-event screen purely from a TeamAuditUiState, sending user intents back
 * through onAction as Refresh or LoadMore. TeamAuditScreen shows exactly one body, chosen in a
 * fixed precedence. EventList lays out the fetched events and a pagination footer. EventRow turns
 * each event's fields into display text through Strings helpers. No state lives here, so after an
 * action the caller must supply a new state.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dordatro.desktop.core.data.team.TeamAuditEvent
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AdminRow
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * The Team **Security & audit events** surface. Pure view over [TeamAuditUiState]; it renders
 * only who/what/when/reason for each content-free audit event.
 */
@Composable
fun TeamAuditScreen(
    state: TeamAuditUiState,
    onAction: (TeamAuditAction) -> Unit,
    header: @Composable () -> Unit = {},
) {
    val line = Strings.teamAuditLine(events = state.events.size, seriousCount = state.seriousCount)
    // The count summary becomes the subtitle only once loading has finished and at least one event
    // exists; otherwise the scaffold gets a null subtitle.
    ScreenScaffold(
        title = "Security & audit events",
        titleRole = TextRole.Display,
        scrollable = false,
        subtitle = if (!state.loading && state.events.isNotEmpty()) {
            line
        } else {
            null
        },
    ) {
        header()
        // Branch order sets the precedence: loading beats forbidden, forbidden beats error, and
        // error beats the list, so an error shows the retry line even when events are already
        // held.
        when {
            state.loading -> LoadingState("Loading audit events…", Modifier.weight(1f))
            state.forbidden -> LiveText(
                "Only the Team Owner or an Admin can view audit events. Your current role does not have access.",
            )
            // Inside this branch, state.error is known to be non-null; the retry button
            // re-requests the first page through Refresh.
            state.error != null -> StatusLine(
                StatusKind.Error,
                text = state.error,
                actionLabel = "Try Again",
                onAction = { onAction(TeamAuditAction.Refresh) },
            )
            state.events.isEmpty() -> EmptyState(
                title = "No audit events yet",
                body = "Sign-ins, role changes, device approvals and Brain changes are " +
                    "recorded here as they happen. The entries are content-free: they name who " +
                    "and what, never what a document says.",
                modifier = Modifier.weight(1f),
            )
            else -> EventList(state, onAction, Modifier.weight(1f))
        }
    }
}

@Composable
private fun EventList(
    state: TeamAuditUiState,
    onAction: (TeamAuditAction) -> Unit,
    modifier: Modifier,
) {
    LazyColumn(modifier = modifier, verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
        // The two caption items have fixed string keys, while event rows are keyed by eventId, so
        // existing rows keep their identity when older pages are appended.
        item(key = "heading") {
            AppText("Events", role = TextRole.Caption, tone = ContentTone.Secondary)
        }
        item(key = "order-note") {
            AppText("Newest first.", role = TextRole.Caption, tone = ContentTone.Secondary)
        }
        // The index counts events only, not the two caption items above, so the first event (index
        // 0) is untinted and the second (index 1) is tinted.
        itemsIndexed(items = state.events, key = { _, event -> event.eventId }) { index, event ->
            // Alternating tint: every other row gets a background.
            EventRow(event, tinted = index % 2 != 0)
        }
        // The footer has one of three forms: a progress line while loadingMore is set, a Load
        // Older Events button while a nextBefore cursor remains, and an end note otherwise.
        item {
            when {
                state.loadingMore ->
                    StatusLine(StatusKind.Progress, "Loading audit events…")
                state.nextBefore != null ->
                    AppButton("Load Older Events", onClick = { onAction(TeamAuditAction.LoadMore) })
                else -> AppText(
                    "End of recorded events.",
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                    modifier = Modifier.padding(vertical = DordatroSpacing.sm),
                )
            }
        }
    }
}

/**
 * who is null when actor, target and reason are all absent, because joining an empty list gives ""
 * and takeIf rejects it; with only an actor present, it is just the actor text.
 */
@Composable
private fun EventRow(event: TeamAuditEvent, tinted: Boolean) {
    // Actor, target and reason joined into one line; omitted entirely when none is known.
    val who = listOfNotNull(
        event.actorPrincipalId?.let { Strings.teamAuditActor(it) },
        event.targetRef?.let { Strings.teamAuditTarget(it) },
        event.reasonCode?.let { Strings.teamAuditReason(it) },
    ).joinToString(" · ").takeIf { it.isNotEmpty() }
    // The status slot shows the occurrence time on a single line, beside a severity badge whose
    // tone comes from teamAuditSeverityTone.
    AdminRow(
        title = Strings.teamAuditEventLabel(event.eventType),
        description = who,
        tinted = tinted,
        status = {
            AppText(
                Strings.teamAuditOccurred(event.occurredAt),
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
                maxLines = 1,
            )
            StatusBadge(
                text = Strings.teamAuditSeverityLabel(event.severity),
                tone = teamAuditSeverityTone(event.severity),
            )
        },
    )
}
