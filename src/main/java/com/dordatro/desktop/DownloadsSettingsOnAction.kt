/*
 * Wraps the downloads settings view model's onAction as a callback bound to that instance.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.settings.DownloadsSettingsAction
import com.dordatro.desktop.features.settings.DownloadsSettingsViewModel

internal fun DownloadsSettingsOnAction(viewModel: DownloadsSettingsViewModel): (DownloadsSettingsAction) -> Unit =
    viewModel::onAction
