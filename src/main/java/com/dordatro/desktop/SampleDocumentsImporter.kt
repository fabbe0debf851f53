package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.onboarding.SampleDocuments

/**
 * Creates a "Sample documents" Brain in the active workspace, opens it, and imports the bundled
 * sample documents into it. Does nothing if no workspace is active or the Brain cannot be created.
 */
internal class SampleDocumentsImporter(
    private val shellViewModel: AppShellViewModel,
    private val dependencies: AppDependencies,
) {
    suspend fun run() {
        val workspaceId = shellViewModel.uiState.value.activeWorkspaceId ?: return
        // Any exception while creating the Brain ends the run quietly, so nothing is opened or
        // imported.
        val brain = runCatching {
            dependencies.brainRepository(workspaceId).createBrain(workspaceId, "Sample documents")
        }.getOrNull() ?: return
        shellViewModel.openBrain(brain.id)
        val files = SampleDocuments.materialize()
        // Collecting into ImportProgressIgnorer drives the import to completion and discards its emissions, so run
        // suspends until then.
        dependencies.documentComponents(workspaceId).useCases.importDocuments
            .importFiles(brain.id, files)
            .collect(ImportProgressIgnorer)
    }
}
