/*
 * Gives the update view model's onAction as a callback bound to it.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.update.UpdateAction
import com.dordatro.desktop.features.update.UpdateViewModel

internal fun UpdateOnAction(viewModel: UpdateViewModel): (UpdateAction) -> Unit = viewModel::onAction
