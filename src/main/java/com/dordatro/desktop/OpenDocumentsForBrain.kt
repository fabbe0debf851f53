package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsViewModel

/**
 * Opens `brainId` first, then sends `AddFilesClicked` to the Documents view model for that Brain.
 */
internal class OpenDocumentsForBrain(
    private val shellViewModel: AppShellViewModel,
    private val documentsViewModelFor: (BrainId) -> DocumentsViewModel,
) : (BrainId) -> Unit {
    override fun invoke(brainId: BrainId) {
        shellViewModel.openBrain(brainId)
        // The view model is looked up per Brain after openBrain, so AddFilesClicked reaches that
        // Brain's instance.
        documentsViewModelFor(brainId).onAction(DocumentsAction.AddFilesClicked)
    }
}
