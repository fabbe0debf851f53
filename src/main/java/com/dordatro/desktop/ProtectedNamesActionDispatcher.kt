/*
 * Forwards each protected names action unchanged to the protected names view model as a plain
 * function value.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.brains.ProtectedNamesAction
import com.dordatro.desktop.features.brains.ProtectedNamesViewModel

class ProtectedNamesActionDispatcher(
    private val viewModel: ProtectedNamesViewModel
) : (ProtectedNamesAction) -> Unit {
    override fun invoke(action: ProtectedNamesAction) {
        viewModel.onAction(action)
    }
}
