/*
 * Renders the Team AI policy settings screen as a stateless Compose view. Every input reads from
 * TeamAiPolicyUiState and reports changes only by sending TeamAiPolicyAction values through
 * onAction, so the caller owns the state and does the saving. TeamAiPolicyScreen shows a loading
 * placeholder until state.loading clears. After that, PolicyForm draws the mode radio group, the
 * limits fields and the save footer. While state.saving is true, every control is disabled, so
 * nothing can be edited while a save is in flight.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.CheckboxRow
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.PageColumn
import com.dordatro.desktop.ui.components.RadioRow
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
fun TeamAiPolicyScreen(
    state: TeamAiPolicyUiState,
    onAction: (TeamAiPolicyAction) -> Unit,
    footer: @Composable () -> Unit = {},
) {
    ScreenScaffold(
        title = "Team AI policy",
        subtitle = if (state.loading) null else Strings.teamAiPolicyLine(state.mode),
        titleRole = TextRole.Display,
    ) {
        PageColumn(spacing = DordatroSpacing.xxl) {
            if (state.loading) {
                LoadingState("Loading the Team AI policy…")
            } else {
                PolicyForm(state, onAction)
                // The caller's footer appears only once loading is done, below the form.
                footer()
            }
        }
    }
}

@Composable
private fun PolicyForm(state: TeamAiPolicyUiState, onAction: (TeamAiPolicyAction) -> Unit) {
    // Cloud AI mode — choose how cloud AI may be used.
    FormGroup("Cloud AI mode") {
        AppText(
            text = "When you ask with Dordatro AI, your question and the passages Dordatro picked from your documents are sent through the Dordatro gateway to the AI model. Dordatro AI runs on open-source models in our own cloud environment. Your prompts and answers are not stored, are not used to train AI models, and are not shared with the model makers. This route is not end-to-end encrypted: the AI model has to read your question and passages to answer it. No personal API key is used on this route.",
            role = TextRole.Caption,
        )
        Column(Modifier.selectableGroup()) {
            // There is one radio row per modeOptions entry. Selection comes from comparing each
            // entry with state.mode, so exactly one row is selected when the mode matches an
            // entry.
            for ((policyMode, label) in modeOptions) {
                RadioRow(
                    label = label,
                    selected = state.mode == policyMode,
                    enabled = !state.saving,
                    onSelect = remember(onAction, policyMode) { { onAction(TeamAiPolicyAction.ModeChanged(policyMode)) } },
                )
            }
        }
    }

    // Limits.
    FormGroup("Limits") {
        // The cap is held and sent as raw text, so an empty string or a non-numeric entry reaches
        // the action unchanged; nothing here parses or checks it.
        AppTextField(
            value = state.memberDefaultCapText,
            onValueChange = remember(onAction) { { value: String -> onAction(TeamAiPolicyAction.MemberDefaultCapChanged(value)) } },
            label = "Default cap per member (tokens per period)",
            hint = "Leave empty for no per-member cap. Per-member overrides live under Usage.",
            enabled = !state.saving,
            modifier = Modifier.widthIn(max = DordatroSizes.dialogNarrow),
        )
        CheckboxRow(
            label = "Run the gateway residual check over redacted context",
            checked = state.residualCheckEnabled,
            enabled = !state.saving,
            onCheckedChange = remember(onAction) { { value: Boolean -> onAction(TeamAiPolicyAction.ResidualCheckChanged(value)) } },
        )
    }

    // Save footer — Save Policy, the contextual success/error message, and the echoed version.
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        AppButton(
            text = if (state.saving) "Saving…" else "Save Policy",
            onClick = { onAction(TeamAiPolicyAction.Save) },
            style = ButtonStyle.Primary,
            enabled = !state.saving,
        )
        // savedNotice and error are checked separately, so both messages can show at once if the
        // state sets both.
        if (state.savedNotice) {
            LiveText("Policy saved.")
        }
        state.error?.let { LiveText(it, tone = ContentTone.Error) }
        // The version caption appears only when a version is present, for example after a load or
        // a save fills it in.
        state.policyVersion?.let {
            AppText(
                text = Strings.teamAiPolicyVersion(it),
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
    }
}

/**
 * The list order sets the order of the radio rows on screen.
 */
private val modeOptions: List<Pair<TeamAiPolicyMode, String>> = listOf(
    TeamAiPolicyMode.DISABLED to "Disabled",
    TeamAiPolicyMode.ALLOWED to "Allowed",
    TeamAiPolicyMode.REDACTION_REQUIRED to "Allowed with required redaction",
)
