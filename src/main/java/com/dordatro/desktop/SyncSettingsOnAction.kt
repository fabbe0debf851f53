/*
 * Hands out the sync settings view model's onAction as a callback bound to that instance.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.settings.SyncSettingsAction
import com.dordatro.desktop.features.settings.SyncSettingsViewModel

internal fun SyncSettingsOnAction(viewModel: SyncSettingsViewModel): (SyncSettingsAction) -> Unit = viewModel::onAction
