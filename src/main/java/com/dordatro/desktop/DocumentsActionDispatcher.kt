/*
 * Forwards each documents action unchanged to the documents view model, exposing its onAction as a
 * function value.
 */
package com.dordatro.desktop

import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsViewModel

class DocumentsActionDispatcher(
    private val viewModel: DocumentsViewModel
) : (DocumentsAction) -> Unit {
    override fun invoke(action: DocumentsAction) {
        viewModel.onAction(action)
    }
}
