/*
 * Function object for picking a brain to add documents to: it opens that brain in the shell, then
 * sends AddFilesClicked to that brain's documents view model.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsViewModel

class DocumentsBrainSelected(
    private val shellViewModel: AppShellViewModel,
    private val documentsViewModelFor: (BrainId) -> DocumentsViewModel
) : (BrainId) -> Unit {
    override fun invoke(brainId: BrainId) {
        shellViewModel.openBrain(brainId)
        // The factory is called on each invocation with the chosen id.
        documentsViewModelFor(brainId).onAction(DocumentsAction.AddFilesClicked)
    }
}
