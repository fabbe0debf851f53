/*
 * Function object that takes a document id, preselects that document under the brain of the detail
 * destination it was built with, and then navigates to Ask.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.features.ask.AskViewModel

class AskDocumentPreselector(
    private val askViewModel: AskViewModel,
    private val shellViewModel: AppShellViewModel,
    private val destination: AppDestination
) : (DocumentId) -> Unit {
    override fun invoke(documentId: DocumentId) {
        // The cast throws ClassCastException on every call unless destination is BrainDetail.
        val brainId = (destination as AppDestination.BrainDetail).brainId
        askViewModel.preselectDocument(brainId, documentId)
        shellViewModel.navigateTo(AppDestination.Ask)
    }
}
