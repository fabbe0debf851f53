/*
 * Forwards each brain action unchanged to the brain view model, exposing its onAction as a plain
 * function value.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.brains.BrainAction
import com.dordatro.desktop.features.brains.BrainViewModel

class BrainActionDispatcher(
    private val viewModel: BrainViewModel
) : (BrainAction) -> Unit {
    override fun invoke(action: BrainAction) {
        viewModel.onAction(action)
    }
}
