/*
 * Creates a brain named "My Documents" in the shell's active workspace, opens it, and asks that
 * brain's documents view model to start adding files.
 */
package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsViewModel

suspend fun createDocumentsBrainAndOpen(
    shellViewModel: AppShellViewModel,
    documentsViewModelFor: (BrainId) -> DocumentsViewModel,
    dependencies: AppDependencies
) {
    // With no active workspace, the function returns before it reaches the repository.
    val workspaceId = shellViewModel.uiState.value.activeWorkspaceId ?: return
    // Any failure while creating the brain silently aborts the flow.
    val brain = runCatching {
        dependencies.brainRepository(workspaceId).createBrain(workspaceId, "My Documents")
    }.getOrNull() ?: return
    // The brain is opened before AddFilesClicked is sent to the view model built for the new
    // brain's id.
    shellViewModel.openBrain(brain.id)
    documentsViewModelFor(brain.id).onAction(DocumentsAction.AddFilesClicked)
}
