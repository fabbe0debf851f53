/*
 * Adapts an AI settings view model into a plain action callback.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.settings.AiSettingsAction
import com.dordatro.desktop.features.settings.AiSettingsViewModel

/**
 * The bound reference keeps this viewModel, so each call runs its onAction.
 */
internal fun AiSettingsOnAction(viewModel: AiSettingsViewModel): (AiSettingsAction) -> Unit = viewModel::onAction
