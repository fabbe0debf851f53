/*
 * Draws one model as a radio row, selected when its id equals state.modelId, and reports a click
 * as OwnKeyModelChosen.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dordatro.desktop.ui.components.RadioRow

/**
 * One selectable model row of the provider model list. The id shows only when it differs from the
 * name; rows are disabled while a connection test runs.
 */
@Composable
internal fun ProviderModelItem(
    rows: List<OwnKeyModelUi>,
    model: OwnKeyModelUi,
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // The click lambda is remembered per onAction and model. Description example: id "m-2", name
    // "M" and ineligible give "m-2 · Can't use Agent tools"; with neither part, the description is
    // null rather than empty.
    RadioRow(
        model.name,
        state.modelId == model.id,
        remember(onAction, model) { { onAction(AiSettingsAction.OwnKeyModelChosen(model.id)) } },
        description = listOfNotNull(
            model.id.takeIf { it != model.name },
            if (model.ineligible) "Can't use Agent tools" else null,
        ).joinToString(" · ").takeIf { it.isNotEmpty() },
        enabled = !state.connectionTestInProgress,
    )
}
