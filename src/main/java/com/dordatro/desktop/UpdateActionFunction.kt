/*
 * Forwards each update action unchanged to UpdateViewModel.onAction, wrapped in an (UpdateAction)
 * -> Unit function object for callbacks.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.update.UpdateAction
import com.dordatro.desktop.features.update.UpdateViewModel

internal class UpdateActionFunction(private val viewModel: UpdateViewModel) : (UpdateAction) -> Unit {
    override fun invoke(action: UpdateAction) {
        viewModel.onAction(action)
    }
}
