/*
 * Opens a brain's detail screen and then starts adding a folder there by sending AddFolderClicked
 * to that brain's documents view model.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.navigation.AppDestination
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsViewModel

internal class DestinationContentOpenBrainDocuments(
    private val shellViewModel: AppShellViewModel,
    private val documentsViewModelFor: (BrainId) -> DocumentsViewModel,
) : (BrainId) -> Unit {
    override fun invoke(brainId: BrainId) {
        // Navigation is requested first; then documentsViewModelFor is called once for the same
        // id, and that view model receives the action.
        shellViewModel.navigateTo(AppDestination.BrainDetail(brainId))
        documentsViewModelFor(brainId).onAction(DocumentsAction.AddFolderClicked)
    }
}
