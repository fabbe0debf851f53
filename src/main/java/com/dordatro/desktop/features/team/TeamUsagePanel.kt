/*
 * Renders an admin-only panel of pooled AI usage and per-member token caps, and formats a member's
 * own usage line. TeamUsagePanel takes everything from TeamUsagePanelUiState and sends every user
 * intent out through onAction, so these composables keep no state of their own. It stacks the pool
 * meter, summary facts, member rows, a refresh button and any error, in that order. Member rows
 * split into "Needs you" and "Settled" sections only when some row needs attention. Cap editing is
 * locked per row while savingPrincipal names that row's principal.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dordatro.desktop.core.ai.dordatro.PoolUsage
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.EvidenceBar
import com.dordatro.desktop.ui.components.EvidenceFact
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.ui.components.SectionHeader
import com.dordatro.desktop.ui.components.SectionRule
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

private const val ATTENTION_SHARE = 0.8f

/**
 * Kept as a Long so that, when used is an Int, used * PERCENT in usageShare is computed as a Long
 * and large token counts don't overflow before the division.
 */
private const val PERCENT = 100L

@Composable
fun TeamUsagePanel(
    state: TeamUsagePanelUiState,
    onAction: (TeamUsagePanelAction) -> Unit,
) {
    // Members who can't administer get an empty panel: nothing at all is composed for them.
    if (!state.canAdminister) {
        return
    }
    Column(
        modifier = Modifier.padding(top = DordatroSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        SectionHeader("Dordatro AI usage")

        PoolMeter(state)

        // The facts bar and roster line appear only when at least one member row exists.
        if (state.rows.isNotEmpty()) {
            EvidenceBar(facts = evidenceFacts(state))
            AppText(
                text = Strings.teamUsageRosterLine(state.usingAiCount, state.atCapCount),
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }

        MemberGroups(state, onAction)

        // The empty message waits until loading ends, so a fetch in progress isn't shown as
        // "nobody used AI".
        if (state.rows.isEmpty() && !state.loading) {
            AppText("No member has used Dordatro AI this period.", role = TextRole.Caption)
        }

        // Disabled during a load, so no second Refresh can be sent while one is already running.
        AppButton(
            text = "Refresh Usage",
            enabled = !state.loading,
            style = ButtonStyle.Quiet,
            onClick = { onAction(TeamUsagePanelAction.Refresh) },
        )

        state.error?.let { LiveText(it, tone = ContentTone.Error) }
    }
}

@Composable
private fun PoolMeter(state: TeamUsagePanelUiState) {
    val pool = state.pool
    val resets = state.periodEndsAt
    // Both the pool and the period end are needed for the sentence. If either is missing, a
    // caption shows only once loading has finished.
    if (pool == null || resets == null) {
        if (!state.loading) {
            AppText("Usage isn't available yet.", role = TextRole.Caption)
        }
        return
    }
    val sentence = Strings.aiUsageMeter(pool.used, pool.allowance, resets)
    // A zero or negative allowance would break the division, so that case shows only the sentence.
    // Example: used 1200 of 1000 gives 1.2, clamped to a full bar.
    if (pool.allowance > 0) {
        MeterRow(
            label = "Pooled allowance used",
            value = Strings.aiUsagePercent(pool.usageShare()),
            fraction = (pool.used.toFloat() / pool.allowance).coerceIn(0f, 1f),
            caption = sentence,
        )
    } else {
        AppText(sentence)
    }
    // The warning text is nullable and appears only when Strings returns one for this warning and
    // reserved amount.
    Strings.aiUsageWarning(pool.warning, pool.reserved)?.let {
        AppText(it, role = TextRole.Caption, tone = ContentTone.Error)
    }
}

/**
 * Integer percent of the allowance, rounded down and held to 0..100. Example: used 450 of 600
 * gives 45000 / 600 = 75; used 700 of 600 gives 116, shown as 100.
 */
private fun PoolUsage.usageShare(): Int =
    if (allowance <= 0) 0 else (used * PERCENT / allowance).toInt().coerceIn(0, 100)

/**
 * Members using AI is always listed. listOfNotNull drops each of the other three facts whose count
 * is zero.
 */
private fun evidenceFacts(state: TeamUsagePanelUiState): List<EvidenceFact> =
    listOfNotNull(
        EvidenceFact(Strings.evidenceFigure(state.usingAiCount), "Members using AI"),
        if (state.cappedCount > 0) {
            EvidenceFact(Strings.evidenceFigure(state.cappedCount), "Capped")
        } else {
            null
        },
        if (state.nearCapCount > 0) {
            EvidenceFact(Strings.evidenceFigure(state.nearCapCount), "Near their cap", ContentTone.Warn)
        } else {
            null
        },
        if (state.atCapCount > 0) {
            EvidenceFact(Strings.evidenceFigure(state.atCapCount), "At their limit", ContentTone.Warn)
        } else {
            null
        },
    )

@Composable
private fun MemberGroups(
    state: TeamUsagePanelUiState,
    onAction: (TeamUsagePanelAction) -> Unit,
) {
    // With no attention rows there are no sections, just one flat list of every row.
    if (state.needsAttention.isEmpty()) {
        MemberList(state.rows, state, onAction)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
            SectionRule("Needs you")
            MemberList(state.needsAttention, state, onAction)
        }
        // The Settled section is left out when nothing is settled, so no empty heading shows.
        if (state.settled.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
                SectionRule("Settled")
                MemberList(state.settled, state, onAction)
            }
        }
    }
}

@Composable
private fun MemberList(
    rows: List<TeamMemberUsageRow>,
    state: TeamUsagePanelUiState,
    onAction: (TeamUsagePanelAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        // Only the row whose principalId matches savingPrincipal is locked. All other rows stay
        // editable during a save.
        rows.forEach { row ->
            MemberRow(row = row, saving = state.savingPrincipal == row.principalId, onAction = onAction)
        }
    }
}

@Composable
private fun MemberRow(
    row: TeamMemberUsageRow,
    saving: Boolean,
    onAction: (TeamUsagePanelAction) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        AppText(row.displayName)
        val share = row.share
        val cap = row.cap
        // The meter needs both share and cap. Share is passed straight through as the fraction,
        // with no clamping here.
        if (share != null && cap != null) {
            MeterRow(
                label = "Cap (tokens)",
                value = Strings.teamUsageMemberCapValue(row.used, cap),
                fraction = share,
                caption = Strings.teamUsageMemberLine(row.used, cap, row.requestCount),
            )
        } else {
            AppText(
                Strings.teamUsageMemberLine(row.used, row.cap, row.requestCount),
                role = TextRole.Caption,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field shows the row's draft, not its saved cap. Each keystroke goes out as
            // CapDraftChanged, and SaveCap names only the principal.
            AppTextField(
                value = row.capDraft,
                onValueChange = { onAction(TeamUsagePanelAction.CapDraftChanged(row.principalId, it)) },
                label = "Cap (tokens)",
                modifier = Modifier.widthIn(max = DordatroSizes.inspectorMin),
                enabled = !saving,
            )
            Spacer(Modifier.width(DordatroSpacing.sm))
            AppButton(
                text = "Set Cap",
                enabled = !saving,
                onClick = { onAction(TeamUsagePanelAction.SaveCap(row.principalId)) },
            )
            Spacer(Modifier.width(DordatroSpacing.sm))
            // Removing a cap is offered only when the row already has one.
            AppButton(
                text = "Remove Cap",
                enabled = !saving && row.cap != null,
                style = ButtonStyle.Quiet,
                onClick = { onAction(TeamUsagePanelAction.ClearCap(row.principalId)) },
            )
        }
    }
}

/** Own-usage line: the capped form when the member has a cap, the pooled form otherwise. */
fun ownUsageLine(state: TeamUsagePanelUiState): String? {
    // Returns null when no own-usage data has loaded.
    val own = state.ownUsage ?: return null
    val member = own.member
    val cap = member?.cap
    return if (member != null && cap != null) {
        Strings.teamOwnUsageCapped(member.used, cap, own.periodEndsAt)
    } else {
        // With no member record, the pool's total used stands in for the member's usage.
        Strings.teamOwnUsagePooled(member?.used ?: own.pool.used, own.pool.allowance, own.periodEndsAt)
    }
}
