package com.dordatro.desktop

import com.dordatro.desktop.app.AppRuntime
import com.dordatro.desktop.app.composition.AppDependencies
import com.dordatro.desktop.app.composition.AutoSyncComponents
import com.dordatro.desktop.app.composition.DocumentComponents
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.product.SupportedImportCatalog
import com.dordatro.desktop.features.documents.DocumentNote
import com.dordatro.desktop.features.documents.DocumentOperations
import com.dordatro.desktop.features.documents.DocumentsViewModel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Without autoSync, consent reads as false. Without an auto-sync repository, tracked keys are an
 * empty map and setAutoSync does nothing.
 */
private fun documentsViewModel(
    runtime: AppRuntime,
    dependencies: AppDependencies,
    components: DocumentComponents,
    brainId: BrainId,
    autoSync: AutoSyncComponents? = null,
): DocumentsViewModel = DocumentsViewModel(
        scope = runtime.scope,
        brainId = brainId,
        repository = components.repository,
        operations =
            DocumentOperations(
                pickDocuments = { components.filePicker.pickDocuments(SupportedImportCatalog.pickerTypes) },
                pickFolder = { components.filePicker.pickFolder() },
                importPaths = components.useCases.importDocuments::importPaths,
                retryImport = components.useCases.retryImport::retry,
                deleteDocument = components.useCases.deleteDocument::delete,
                importWebPage = components.useCases.importWebPage::importWebPage,
                setAutoSync = { key, choice -> components.autoSyncRepository?.setChoice(key, brainId, choice) },
        ),
        remoteDocumentPhases = dependencies.remoteDocumentActivity.phases,
        documentNotes = { documentNotes(components, it) },
        documentJobs = components.jobs.running,
        // Date store is only wired when the documentDates flag is on.
        dateDrill =
            components.dateRepository
                .takeIf { dependencies.appConfig.temporal.documentDates },
        trackedAutoSyncKeys =
            components.autoSyncRepository?.observeTracked(brainId)
                ?: flowOf(emptyMap()),
        autoSyncDocuments =
            dependencies.settingsStore.settings.map { s ->
                com.dordatro.desktop.core.autosync.AutoSyncPolicy.isEnabled(
                    brainId,
                    com.dordatro.desktop.core.autosync.AutoSyncPolicy.ScopeKind.DOCUMENTS,
                    s.autoSync,
                )
            },
        autoSyncDocumentsConsented =
            autoSync?.gate?.state()?.map { state ->
                state.consented
            } ?: flowOf(false),
    )

/**
 * Returns at most one note per document. A running job takes precedence over unfinished extraction
 * progress.
 */
private suspend fun documentNotes(
    components: DocumentComponents,
    brain: BrainId,
): Map<DocumentId, DocumentNote> {
    // Only the first listed job per document is shown.
    val activeJobs = components.jobStore.activeJobsForBrain(brain)
    // One batch read for all docs' extraction progress, then pure selection.
    val reports = components.reportRepository.getReportsForBrain(brain)
    // Union of both key sets, so each document appears once even if it has jobs and a report. A
    // document with only a complete report yields no note and is dropped.
    return (activeJobs.keys + reports.keys).mapNotNull { doc ->
        val job = activeJobs[doc]?.firstOrNull()?.let { DocumentNote.Job(it) }
        // Reports that are already complete produce no note.
        val extraction =
            reports[doc]
                ?.takeIf { !it.isComplete }
                ?.let { DocumentNote.Extraction(it.pagesEmpty, it.pagesFailed) }
        (job ?: extraction)?.let { doc to it }
    }.toMap()
}
