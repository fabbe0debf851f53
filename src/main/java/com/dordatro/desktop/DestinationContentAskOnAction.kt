/*
 * Forwards each Ask screen action unchanged to the view model's onAction, giving callers a plain
 * function to hold.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.ask.AskAction
import com.dordatro.desktop.features.ask.AskViewModel

internal class DestinationContentAskOnAction(
    private val viewModel: AskViewModel,
) : (AskAction) -> Unit {
    override fun invoke(action: AskAction) {
        viewModel.onAction(action)
    }
}
