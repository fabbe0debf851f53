/*
 * Hands out the sync devices view model's onAction as a callback bound to that instance.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.settings.SyncDevicesAction
import com.dordatro.desktop.features.settings.SyncDevicesViewModel

internal fun SyncDevicesOnAction(viewModel: SyncDevicesViewModel): (SyncDevicesAction) -> Unit = viewModel::onAction
