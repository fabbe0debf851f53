package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.autosync.AutoSyncPolicy
import com.dordatro.desktop.core.data.document.DocumentDateStore
import com.dordatro.desktop.core.data.document.DocumentRepository
import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.autosync.TrackedRow
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.RemoteDocumentPhase
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.knowledge.localPathOf
import com.dordatro.desktop.core.ingestion.ImportProgress
import com.dordatro.desktop.core.ingestion.ImportStage
import com.dordatro.desktop.ui.components.ContentState
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Maps an import's rejected files to the pane's notice: nothing when there are none, the file and reason
 * for a single one, otherwise a summary with the count and the shared error code (null when they differ).
 */
internal fun rejectionNotice(rejections: List<Pair<String, DocumentError>>): ImportNotice? = when {
    rejections.isEmpty() -> null
    // One rejection keeps its file name and full error. With two or more, names are dropped. For
    // example, two files failing with the same code give Summary(2, that code), while mixed codes
    // give Summary(2, null).
    rejections.size == 1 -> rejections.first().let { (file, error) -> ImportNotice.Rejected(file, error) }
    else -> ImportNotice.Summary(rejections.size, rejections.map { it.second.code }.distinct().singleOrNull())
}

/**
 * The detail pane's auto-sync item: the row's choice (Follows when there is none), whether it is effectively
 * tracked, and whether it sits in a folder; null when there's no local origin to show.
 */
fun autoSyncItem(
    hasLocalOrigin: Boolean,
    row: TrackedRow?,
    brainOn: Boolean,
): AutoSyncItem? = if (!hasLocalOrigin) {
    null
} else {
    // With no row, folderEnabled reaches isTracked as null and the folder flag is false.
    val choice = row?.choice ?: AutoSyncChoice.Follows
    AutoSyncItem(
        choice,
        AutoSyncPolicy.isTracked(choice, row?.folderEnabled, brainOn),
        row?.folderId != null,
    )
}

/**
 * Owns a brain's Documents section: combines the repository's document
 * entries and their notes with live import progress, remote phases and
 * auto-sync state into [uiState]; the composable screen calls [onAction].
 */
class DocumentsViewModel(
    private val scope: CoroutineScope,
    internal val brainId: BrainId,
    private val repository: DocumentRepository,
    private val operations: DocumentOperations,
    remoteDocumentPhases: StateFlow<Map<DocumentId, RemoteDocumentPhase>> = MutableStateFlow(emptyMap()),
    // Notes shown beside each document; absent, no notes are shown.
    documentNotes: suspend (BrainId) -> Map<DocumentId, DocumentNote> = { emptyMap() },
    // The version whose import job is currently running.
    documentJobs: StateFlow<DocumentVersionId?> = MutableStateFlow(null),
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    // Optional date store and auto-sync inputs; the defaults leave both
    // features off.
    private val dateDrill: DocumentDateStore? = null,
    trackedAutoSyncKeys: Flow<Map<DocumentId, TrackedRow>> = flowOf(emptyMap()),
    autoSyncDocuments: Flow<Boolean> = flowOf(false),
    autoSyncDocumentsConsented: Flow<Boolean> = flowOf(false),
) {
    // combine emits only once all three inputs have emitted. The flowOf defaults emit at once, so
    // the defaults never hold back uiState.
    private val autoSyncInputs =
        combine(trackedAutoSyncKeys, autoSyncDocuments, autoSyncDocumentsConsented) { tracked, brainOn, allowed ->
            AutoSyncInputs(tracked, brainOn, allowed)
        }

    internal data class AutoSyncInputs(
        val tracked: Map<DocumentId, TrackedRow>,
        val brainOn: Boolean,
        val allowed: Boolean,
    )

    internal data class LocalState(
        val liveStages: Map<DocumentId, ImportStage> = emptyMap(),
        val dialog: DocumentsDialogState? = null,
        val notice: ImportNotice? = null,
        /** Files rejected before a document existed. */
        val rejections: List<Pair<String, DocumentError>> = emptyList(),
        val operationError: Boolean = false,
        /** Set while a picker is open; a second picker request is ignored. */
        val pickerOpen: Boolean = false,
        /** Non-null while the web-page form is open. */
        val webForm: WebPageForm? = null,
        /** Counts started imports. */
        val importsStarted: Int = 0,
        val deleting: Set<DocumentId> = emptySet(),
    )

    internal val local = MutableStateFlow(LocalState())

    /**
     * Document entries paired with their notes, re-read whenever the running
     * job changes; the reads run on [ioDispatcher].
     */
    private val entriesWithNotes = combine(
        repository.observeDocumentEntries(brainId),
        documentJobs,
    ) { entries, _ -> entries }
        .map { entries -> entries to documentNotes(brainId) }
        .flowOn(ioDispatcher)

    // Until the combined sources first emit, collectors see the default DocumentsUiState. Eager
    // sharing keeps the combine running for the whole life of the scope, even with no collector.
    val uiState: StateFlow<DocumentsUiState> = combine(
        entriesWithNotes,
        local,
        remoteDocumentPhases,
        autoSyncInputs,
    ) { (entries, noteById), localState, remotePhases, autoSync ->
        val visible = entries.filterNot { it.document.id in localState.deleting }
        val items = visible.map { entry ->
            DocumentListItem(
                id = entry.document.id,
                displayName = entry.document.displayName,
                typeLabel = entry.document.originalExtension?.uppercase().orEmpty(),
                fileSizeBytes = entry.fileSizeBytes,
                status = itemStatus(
                    entry.document.status,
                    localState.liveStages[entry.document.id],
                    remotePhases[entry.document.id],
                ),
                note = noteById[entry.document.id],
                originUri = entry.originUri?.let { uri ->
                    localPathOf(uri)?.toString() ?: uri
                },
                updatedAt = entry.document.updatedAt,
                autoSync = autoSyncItem(
                    hasLocalOrigin = entry.originUri != null,
                    row = autoSync.tracked[entry.document.id],
                    brainOn = autoSync.brainOn,
                ),
            )
        }
        DocumentsUiState(
            documents = items,
            content = when {
                // Emptiness is judged after hiding deleted rows, so deleting the last document
                // shows Empty straight away.
                visible.isEmpty() -> ContentState.Empty
                else -> ContentState.Loaded
            },
            dialog = localState.dialog,
            notice = localState.notice ?: rejectionNotice(localState.rejections),
            operationError = localState.operationError,
            webForm = localState.webForm,
            importsStarted = localState.importsStarted,
            canSetDates = dateDrill != null,
            autoSyncAllowed = autoSync.allowed,
        )
    }.stateIn(scope, SharingStarted.Eagerly, DocumentsUiState())

    fun onAction(action: DocumentsAction) {
        when (action) {
            DocumentsAction.AddFilesClicked -> openPicker()
            DocumentsAction.AddFolderClicked -> openFolderPicker()
            is DocumentsAction.FilesDropped -> importPaths(action.paths)
            is DocumentsAction.RetryClicked -> collectProgress(operations.retryImport(action.id))
            is DocumentsAction.DeleteClicked -> showDeleteDialog(action.id)
            is DocumentsAction.DeleteConfirmed -> runDelete(action.id)
            is DocumentsAction.AutoSyncChoiceSet -> scope.launch {
                // A failure here only flags operationError; the choice is not rolled back in local
                // state.
                runCatching { operations.setAutoSync(action.id, action.choice) }
                    .onFailure { local.update { it.copy(operationError = true) } }
            }
            DocumentsAction.AddWebPageClicked -> openWebForm()
            is DocumentsAction.WebUrlChanged -> changeWebUrl(action.url)
            DocumentsAction.WebFormSubmitted -> submitWebForm()
            DocumentsAction.WebFormDismissed -> dismissWebForm()
            DocumentsAction.DialogDismissed -> local.update { it.copy(dialog = null) }
            is DocumentsAction.SetDateClicked -> openDateDialog(action.id)
            is DocumentsAction.DateEntryChanged -> local.update { state ->
                val dialog = state.dialog as? DocumentsDialogState.SetDate ?: return@update state
                // Editing the entry clears the invalid flag left by a rejected submit.
                state.copy(dialog = dialog.copy(entry = action.text, invalid = false))
            }
            DocumentsAction.DateEntrySubmitted -> saveUserDate()
            DocumentsAction.UseDetectedDateClicked -> clearUserDate()
            DocumentsAction.NoticeDismissed ->
                local.update { it.copy(notice = null, rejections = emptyList()) }
            DocumentsAction.ErrorDismissed -> local.update { it.copy(operationError = false) }
        }
    }

    private fun openWebForm() {
        // Reopening keeps an existing form, including its URL and fetching state.
        local.update { it.copy(webForm = it.webForm ?: WebPageForm()) }
    }

    /** Typing any new address clears the form's previous error note. */
    private fun changeWebUrl(url: String) {
        local.update { state ->
            val form = state.webForm ?: return@update state
            // Address edits are dropped while a fetch is in flight.
            if (form.fetching) state else state.copy(webForm = form.copy(url = url, errorCode = null))
        }
    }

    /** A form with a fetch in flight stays open. */
    private fun dismissWebForm() {
        local.update { state -> if (state.webForm?.fetching == true) state else state.copy(webForm = null) }
    }

    /**
     * Precedence: ready and missing-at-source first, then live progress,
     * then the Cloud phase, then a durable failure; anything else is an
     * import no one here owns.
     */
    private fun itemStatus(
        status: DocumentStatus,
        liveStage: ImportStage?,
        remotePhase: RemoteDocumentPhase?,
    ): DocumentItemStatus = when {
        // Persisted Ready and MissingAtSource outrank any live overlay, so a stale live stage
        // cannot mask a finished document.
        status is DocumentStatus.Ready -> DocumentItemStatus.Ready
        status is DocumentStatus.MissingAtSource -> DocumentItemStatus.MissingAtSource
        liveStage != null -> DocumentItemStatus.InProgress(liveStage)
        remotePhase == RemoteDocumentPhase.SYNCING -> DocumentItemStatus.RemoteSyncing
        remotePhase == RemoteDocumentPhase.INDEXING -> DocumentItemStatus.RemoteIndexing
        // A durable failure shows only when no live stage or Cloud phase is active, so a retry in
        // progress replaces the failed look.
        status is DocumentStatus.Failed -> DocumentItemStatus.Failed(status.code)
        else -> DocumentItemStatus.ImportingUnowned
    }

    /**
     * The picker gate flips before the launch, so a second request while a
     * picker is open is ignored.
     */
    private fun openPicker() = withPicker { operations.pickDocuments() }

    // A cancelled folder picker yields an empty list, which importPaths ignores.
    private fun openFolderPicker() = withPicker { operations.pickFolder()?.let(::listOf).orEmpty() }

    private fun withPicker(pick: suspend () -> List<Path>) {
        // The gate is set before the launch, so a repeat click before the picker returns is
        // dropped.
        if (local.value.pickerOpen) return
        local.update { it.copy(pickerOpen = true) }
        scope.launch {
            try {
                importPaths(pick())
            } finally {
                // Runs even if the picker throws or the coroutine is cancelled, so the gate cannot
                // stay stuck shut.
                local.update { it.copy(pickerOpen = false) }
            }
        }
    }

    private fun importPaths(paths: List<Path>) {
        // An empty selection starts nothing and leaves the counter unchanged.
        if (paths.isEmpty()) return
        local.update { it.copy(importsStarted = it.importsStarted + 1) }
        collectProgress(operations.importPaths(brainId, paths))
    }

    /** Collects on the injected scope, so a closed view doesn't cancel the import. */
    private fun collectProgress(progress: Flow<ImportProgress>) {
        scope.launch {
            progress.collect(::onProgress)
            // The counter is bumped again once the progress flow completes, so observers see a
            // change at both start and finish.
            local.update { it.copy(importsStarted = it.importsStarted + 1) }
        }
    }

    /**
     * Web-page submission collects through the same progress wiring as file
     * imports, while the form stays open with a fetching flag.
     */
    private fun submitWebForm() {
        val form = local.value.webForm ?: return
        val url = form.url.trim()
        // A blank URL or a second submit during a fetch is ignored. The trimmed URL is sent, while
        // the form keeps the text as typed.
        if (form.fetching || url.isEmpty()) return
        local.update { it.copy(webForm = form.copy(fetching = true, errorCode = null)) }
        collectProgress(operations.importWebPage(brainId, url))
    }

    /**
     * While a fetch is in flight the form owns the progress: a rejection
     * stays in the form so the URL can be fixed in place, any other
     * non-fetching stage closes it. Returns whether the event was consumed
     * here.
     */
    private fun onWebFormProgress(event: ImportProgress): Boolean {
        // Events reach this only while a form is fetching; otherwise they fall straight through to
        // onProgress.
        val form = local.value.webForm?.takeIf { it.fetching } ?: return false
        val stage = event.stage
        // A failure with no document id means the page was rejected before any document was
        // created.
        val rejected = event.documentId == null && stage is ImportStage.Failed
        if (stage !is ImportStage.Fetching) {
            if (rejected) {
                local.update {
                    it.copy(
                        webForm = form.copy(
                            fetching = false,
                            errorCode = stage.error.code,
                        ),
                    )
                }
            } else {
                // The form closes on any other non-fetching stage, and the event still falls
                // through to onProgress to update the row.
                local.update {
                    it.copy(
                        webForm = null,
                        importsStarted = it.importsStarted + 1,
                    )
                }
            }
        }
        // Only Fetching events and rejections are consumed here; every other stage is also applied
        // by onProgress.
        return stage is ImportStage.Fetching || rejected
    }

    /**
     * Overlays a live event onto the row: Ready and Failed leave the
     * overlay, other stages stay in it. [ImportStage.Linked] posts the
     * duplicate notice; failures without a document become rejections.
     */
    internal fun onProgress(event: ImportProgress) {
        if (onWebFormProgress(event)) return
        val id = event.documentId
        val stage = event.stage
        when {
            // A duplicate link drops any overlay for the new id, and its notice replaces whatever
            // notice was showing.
            stage is ImportStage.Linked -> local.update {
                it.copy(
                    liveStages = if (id == null) it.liveStages else it.liveStages - id,
                    notice = ImportNotice.Duplicate(event.displayName, stage.existingDocumentId),
                )
            }
            id == null && stage is ImportStage.Failed -> local.update {
                it.copy(rejections = it.rejections + (event.displayName to stage.error))
            }
            // Intermediate stages overwrite the overlay for that id. Ready and Failed remove it
            // below, so the persisted status takes over.
            id != null && stage !is ImportStage.Ready && stage !is ImportStage.Failed ->
                local.update { it.copy(liveStages = it.liveStages + (id to stage)) }
            id != null -> local.update { it.copy(liveStages = it.liveStages - id) }
        }
    }

    private fun openDateDialog(id: DocumentId) {
        // Without a date store, or for a row no longer listed (for example, one being deleted), no
        // dialog opens.
        val store = dateDrill ?: return
        val item = uiState.value.documents.firstOrNull { it.id == id } ?: return
        scope.launch {
            // A failed lookup still opens the dialog, just with no current user date.
            val current = runCatching {
                val doc = repository.getDocument(id) ?: return@runCatching null
                val version = doc.latestVersionId ?: return@runCatching null
                store.datesFor(listOf(version))[version]
            }.getOrNull()
            local.update {
                it.copy(
                    dialog = DocumentsDialogState.SetDate(
                        id = id,
                        displayName = item.displayName,
                        current = current,
                    ),
                )
            }
        }
    }

    private fun saveUserDate() {
        val store = dateDrill ?: return
        val dialog = local.value.dialog as? DocumentsDialogState.SetDate ?: return
        val date = DateEntry.parse(dialog.entry)
        // An unparsable entry keeps the dialog open and flags it, rather than writing anything.
        if (date == null) {
            local.update { it.copy(dialog = dialog.copy(invalid = true)) }
            return
        }
        // The dialog closes before the write. A later failure surfaces through operationError, not
        // the dialog.
        local.update { it.copy(dialog = null) }
        scope.launch {
            runCatching {
                val doc = repository.getDocument(dialog.id)
                val version = doc?.latestVersionId
                    ?: error("no version for ${dialog.id}")
                store.setUserDate(dialog.id, date)
            }.onSuccess {
                // Bumping the counter gives observers a change after the date is written.
                local.update { it.copy(importsStarted = it.importsStarted + 1) }
            }.onFailure {
                local.update { it.copy(operationError = true) }
            }
        }
    }

    private fun clearUserDate() {
        val store = dateDrill ?: return
        val dialog = local.value.dialog as? DocumentsDialogState.SetDate ?: return
        local.update { it.copy(dialog = null) }
        scope.launch {
            runCatching {
                val doc = repository.getDocument(dialog.id)
                val version = doc?.latestVersionId
                    ?: error("no version for ${dialog.id}")
                store.clearUserDate(dialog.id)
            }.onSuccess {
                local.update { it.copy(importsStarted = it.importsStarted + 1) }
            }.onFailure {
                local.update { it.copy(operationError = true) }
            }
        }
    }

    private fun showDeleteDialog(id: DocumentId) {
        val item = uiState.value.documents.firstOrNull { it.id == id } ?: return
        // A row with no auto-sync info counts as not folder-linked.
        val folderLinked = item.autoSync?.folderLinked == true
        local.update {
            it.copy(dialog = DocumentsDialogState.ConfirmDelete(id, item.displayName, folderLinked))
        }
    }

    private fun runDelete(id: DocumentId) {
        // The row is hidden and the dialog closed before the delete runs. On success the id stays
        // in deleting.
        local.update { it.copy(dialog = null, deleting = it.deleting + id) }
        scope.launch {
            // Only a DocumentException restores the row and flags the error.
            try {
                operations.deleteDocument(id)
            } catch (e: DocumentException) {
                // The row shows again and the error is flagged.
                local.update { it.copy(operationError = true, deleting = it.deleting - id) }
            }
        }
    }
}
