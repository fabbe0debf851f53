package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.ai.dordatro.UsageUnit
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes

/** Renders the visible part of the current AI quota. */
@Composable
private fun UsageMeter(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    val usage = state.usage
    if (usage == null) {
        AppText("Usage isn't available yet.", role = TextRole.Caption, color = ContentTone.Secondary)
    } else {
        val trialDayUsage = usage.trialDay
        // Order matters: a trial takes precedence over the micro-USD unit, and the label below
        // checks the same conditions in the same order so the heading and sentence always agree.
        val sentence = when {
            trialDayUsage != null ->
                Strings.aiTrialUsageMeter(percentUsed(usage.used, usage.allowance), usage.resetsAt)
            usage.unit == UsageUnit.MICRO_USD ->
                Strings.aiIncludedUsageMeter(percentUsed(usage.used, usage.allowance), usage.resetsAt)
            else -> Strings.aiUsageMeter(usage.used, usage.allowance, usage.resetsAt)
        }
        // A zero or negative allowance would give an infinite or NaN ratio, so the meter is
        // skipped and only the sentence is shown.
        if (usage.allowance > 0L) {
            // Progress is clamped to 0..1, so overuse such as 150 used of 100 fills the bar (1.5
            // becomes 1) instead of overflowing it.
            MeterRow(
                label = when {
                    trialDayUsage != null -> "Trial AI usage"
                    usage.unit == UsageUnit.MICRO_USD -> "Included AI usage"
                    else -> "AI usage this period"
                },
                percentText = Strings.aiUsagePercent(percentUsed(usage.used, usage.allowance)),
                progress = (usage.used.toFloat() / usage.allowance).coerceIn(0f, 1f),
                bodyText = sentence,
            )
        } else {
            AppText(sentence)
        }
        // The trial-day line needs both a trial-day record and the showsTrialDay flag; either one
        // missing hides it.
        if (trialDayUsage != null && usage.showsTrialDay) {
            AppText(
                Strings.aiTrialDayMeter(percentUsed(trialDayUsage.used, trialDayUsage.allowance), trialDayUsage.endsAt),
                role = TextRole.Caption,
            )
            // Nothing is shown when no warning text is produced for the trial-day warning.
            Strings.aiTrialDayWarning(trialDayUsage.warning)?.let {
                LiveText(it, role = TextRole.Caption)
            }
        }
        // Only a positive credit balance is shown; zero hides the line.
        if (usage.creditBalance > 0L) {
            AppText(Strings.aiUsageCredits(usage.creditBalance), role = TextRole.Caption)
        }
        val cap = usage.memberCap
        val memberUsed = usage.memberUsed
        // Both the member cap and member usage must be present; if either is null, the line is
        // hidden.
        if (cap != null && memberUsed != null) {
            AppText(Strings.aiUsageMemberCap(memberUsed, cap), role = TextRole.Caption)
        }
        // No warning line appears when no text is produced for this warning and reserved amount.
        Strings.aiUsageWarning(usage.warning, usage.reserved)?.let {
            AppText(it, role = TextRole.Caption, color = ContentTone.Error)
        }
        // Stale usage keeps the figures above and adds when they were last known.
        if (usage.stale) {
            AppText(Strings.aiUsageLastKnown(usage.lastKnownAt), role = TextRole.Caption, color = ContentTone.Secondary)
        }
    }
    // This sits outside the null check, so usage can still be refreshed before any has loaded.
    AppButton(
        text = "Refresh Usage",
        onClick = remember(onAction) { { onAction(AiSettingsAction.RefreshUsage) } },
        style = ButtonStyle.Quiet,
    )
}

/** Renders local device naming and activation controls. */
@Composable
private fun ActivationSection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    AppText(
        "Activate Dordatro AI on this device with your Dordatro account. Sync stays off unless you turn it on.",
        role = TextRole.Caption,
        color = ContentTone.Secondary,
    )
    // remember(onAction) keeps one callback instance across recompositions until onAction changes.
    AppTextField(
        value = state.activation.deviceName,
        onValueChange = remember(onAction) {
            { name -> onAction(AiSettingsAction.SetDeviceName(name)) }
        },
        label = "This device's name",
        modifier = Modifier.widthIn(max = DordatroSizes.dialogNarrow),
    )
    // Disabled while activation is in progress, so repeated taps can't send a second activation.
    AppButton(
        text = if (state.activation.inProgress) "Activating…" else "Activate Dordatro AI",
        onClick = remember(onAction) { { onAction(AiSettingsAction.ActivateDordatroAi) } },
        style = ButtonStyle.Primary,
        enabled = !state.activation.inProgress,
    )
}

/**
 * Renders the cloud PII options: stripping, reversible placeholders, and clearing the saved
 * mappings.
 */
@Composable
private fun CloudProtectionSection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    FormGroup {
        ToggleRow(
            title = "Strip PII Before Cloud Requests",
            description = "Remove identifiers such as names, email addresses, and phone numbers locally before sending approved content to a cloud AI provider.",
            checked = state.cloudPii.stripCloudPii,
            onCheckedChange = remember(onAction) {
                { checked -> onAction(AiSettingsAction.SetStripCloudPii(checked)) }
            },
        )
        ToggleRow(
            title = "Keep Deterministic Placeholders",
            description = "Use stable placeholders so cloud responses can be restored to the original private values in this desktop.",
            checked = state.cloudPii.cloudPiiReversible,
            onCheckedChange = remember(onAction) {
                { checked -> onAction(AiSettingsAction.SetCloudPiiReversible(checked)) }
            },
        )
        // Clearing mappings is marked destructive because saved mappings are what let placeholders
        // be restored to the original values.
        ButtonRow {
            AppButton(
                "Clear Saved PII Mappings",
                remember(onAction) { { onAction(AiSettingsAction.ClearDeanonMappings) } },
                style = ButtonStyle.Destructive,
            )
        }
    }
}

/** Renders the double-check rules shown before selected results are used. */
@Composable
private fun DoubleCheckSection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    FormGroup {
        ToggleRow(
            title = "Check cited numbers",
            description = "Remove percentages, report figures, and other numbers from highlighted sources before using an answer.",
            checked = state.doubleCheck.rules.flagCitedNumbers,
            onCheckedChange = remember(onAction) {
                { enabled -> onAction(AiSettingsAction.SetFlagCitedNumbers(enabled)) }
            },
        )
        ToggleRow(
            title = "Answer only from cited sources",
            description = "Prevent answers from using knowledge that is not present in the highlighted sources.",
            checked = state.doubleCheck.rules.citedSourcesOnly,
            onCheckedChange = remember(onAction) {
                { enabled -> onAction(AiSettingsAction.SetCitedSourcesOnly(enabled)) }
            },
        )
        ToggleRow(
            title = "Say when the source is insufficient",
            description = "Check answers only from highlighted sources and let you review sources when that source is insufficient.",
            checked = state.doubleCheck.rules.lowRecallCheck,
            onCheckedChange = remember(onAction) {
                { enabled -> onAction(AiSettingsAction.SetLowRecallCheck(enabled)) }
            },
        )
        ToggleRow(
            title = "Smart answer checks",
            description = "Use advanced AI checks only when answer safety depends on additional reasoning.",
            checked = state.doubleCheck.rules.allowIntelligentChecks,
            onCheckedChange = remember(onAction) {
                { enabled -> onAction(AiSettingsAction.SetAllowIntelligentChecks(enabled)) }
            },
        )
    }
}

/** Selects lite, balanced, or max-strength double-check settings. */
@Composable
private fun ProfileRow(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    // Buttons follow the enum's declaration order, and the list is built once per composition.
    val profiles = remember { DoubleCheckProfile.entries.toList() }
    AppText("Double-check profile", role = TextRole.Heading)
    ButtonRow {
        profiles.forEach { profile ->
            val selected = profile == state.doubleCheck.selectedProfile
            val style = if (selected) ButtonStyle.Primary else ButtonStyle.Secondary
            // The selected profile uses the primary style; all others use the secondary style.
            AppButton(
                text = profile.displayName(),
                onClick = { onAction(AiSettingsAction.SelectProfile(profile)) },
                style = style,
            )
        }
    }
}
