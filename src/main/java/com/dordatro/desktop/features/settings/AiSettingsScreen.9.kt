package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.core.ai.local.LocalModelState
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.Disclosure
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.ProgressBar
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
private fun LocalAiSettings(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    access: RouteAccessUi?,
    onOpenPlanBilling: () -> Unit,
    /** Whether the local model's status sentence is shown above the progress and actions. */
    statusShown: Boolean
) {
    val model = state.local
    // Keyed on state, so the same lambda is reused across recompositions until the state changes,
    // and the lookup always reads the current state.
    val modelName = remember(state) {
        { id: LocalModelId -> state.modelName(id) }
    }
    // Status text, error flag, progress fraction and actions all come from this one value, so they
    // stay consistent with each other.
    val presentation = localAiPresentation(model, modelName, state.localPending)

    // The route access line is shown only when access info is passed; null shows nothing.
    access?.let {
        RouteAccessLine(it, onOpenPlanBilling)
    }

    // Error presentations use the warning tone; all others use the secondary tone.
    if (statusShown) {
        LiveText(
            presentation.status,
            role = TextRole.Body,
            tone = if (presentation.isError) ContentTone.Warn else ContentTone.Secondary
        )
    }
    // A null fraction shows no determinate bar here.
    presentation.fraction?.let { fraction -> ProgressBar(fraction, Modifier, true) }
    if (model is LocalModelState.Verifying || model is LocalModelState.EngineStarting) {
        // Indeterminate bar (null fraction) while the model is verified or the engine starts.
        ProgressBar(null, Modifier, true)
    }

    // One button per available action; the first one is the primary action.
    if (presentation.actions.isNotEmpty()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top
        ) {
            presentation.actions.forEachIndexed { index, action ->
                AppButton(
                    label = action.label,
                    onClick = { onAction(action.action) },
                    style = if (index == 0) ButtonStyle.Primary else ButtonStyle.Quiet
                )
            }
        }
    }

    // Renders nothing when there are no local models.
    ModelPicker(state, onAction)

    // Details is shown even when the model picker is hidden.
    Disclosure(
        title = "Details",
    ) {
        LocalAiSettingsDetails(state)
    }
}

/**
 * The "Which model" disclosure. Nothing is shown when there are no local models.
 */
@Composable
private fun ModelPicker(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit
) {
    if (state.localModels.isEmpty()) return

    Disclosure(
        title = "Which model",
    ) {
        ModelPickerContent(state, onAction)
    }
}

@Composable
private fun DordatroAgentToolsStatus(status: DordatroAgentToolsUi?) {
    when (status) {
        // A null status shows nothing, not even a placeholder.
        null -> {}
        DordatroAgentToolsUi.ON ->
            AppText(
                "Agent tools are on. Ask can search and read your sources to answer.",
                tone = ContentTone.Secondary,
                role = TextRole.Caption,
            )
        DordatroAgentToolsUi.UNAVAILABLE ->
            StatusLine(
                kind = StatusKind.Warn,
                text = "Agent tools aren't available on Dordatro AI right now, so Ask can't answer with it yet. This is on our side. There's nothing to change here. Please try again later.",
                announce = false,
            )
        DordatroAgentToolsUi.UNKNOWN ->
            StatusLine(
                kind = StatusKind.Info,
                text = "Dordatro AI couldn't be reached to check Agent tools. Try Refresh Usage.",
                announce = false,
            )
    }
}
