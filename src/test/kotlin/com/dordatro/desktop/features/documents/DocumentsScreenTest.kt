/*
 * Walks one DocumentsViewModel through a brain's whole Files tab over real parts: the rig's
 * import, retry and delete use cases, SQLDelight auto-sync and date stores, and
 * ImportWebPageUseCase with a Ktor fetcher on the Java engine. Each step sends actions and then
 * waits on uiState or on the stores. Later steps rely on the documents that earlier steps left
 * Ready. The picker ports are lambdas over fields the test sets before each click.
 */
package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.data.autosync.SqlDelightAutoSyncRepository
import com.dordatro.desktop.core.data.document.SqlDelightDocumentDateRepository
import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.document.DateSource
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.ingestion.TestFiles
import com.dordatro.desktop.core.ingestion.web.ImportWebPageUseCase
import com.dordatro.desktop.core.ingestion.web.KtorWebPageFetcher
import com.dordatro.desktop.core.ingestion.web.SystemHostResolver
import com.dordatro.desktop.core.ingestion.web.createWebFetchClient
import com.dordatro.desktop.features.ScreenRig
import com.dordatro.desktop.features.awaitState
import com.dordatro.desktop.features.eventually
import com.dordatro.desktop.ui.components.ContentState
import io.ktor.client.engine.java.Java
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/** A brain's Files tab as `documentsViewModel` (Main) builds it, over the real import use cases. */
class DocumentsScreenTest {
    private val rig = ScreenRig()
    private val docs = rig.documents
    private val brain = docs.brain()
    private val autoSync = SqlDelightAutoSyncRepository(docs.db, docs.io, docs.logger, docs.lock)
    /**
     * Built with documentDates = true; the date steps read their results back through this store.
     */
    private val dates = SqlDelightDocumentDateRepository(docs.db, docs.io, docs.lock, docs.clock, documentDates = true)
    private val webPages = ImportWebPageUseCase(
        KtorWebPageFetcher(createWebFetchClient(docs.ingestion.web, Java.create()), docs.ingestion.web, docs.root.resolve("web"), docs.logger, SystemHostResolver),
        docs.importDocuments, docs.io, docs.logger,
    )
    /**
     * Returned by the pickFolder port; it is assigned just before AddFolderClicked so that click
     * finds the new folder.
     */
    private var folder: Path? = null
    private val documents = DocumentsViewModel(
        scope = rig.scope,
        brainId = brain,
        repository = docs.repository,
        operations = DocumentOperations(
            pickDocuments = { emptyList() },
            pickFolder = { folder },
            importPaths = docs.importDocuments::importPaths,
            retryImport = rig.retryImport::retry,
            deleteDocument = rig.deleteDocument::delete,
            importWebPage = webPages::importWebPage,
            setAutoSync = { key, choice -> autoSync.setChoice(key, brain, choice) },
        ),
        documentJobs = MutableStateFlow(null),
        dateDrill = dates,
        trackedAutoSyncKeys = autoSync.observeTracked(brain),
        autoSyncDocumentsConsented = MutableStateFlow(true),
    )

    @AfterTest
    fun close() = rig.close()

    private fun await(condition: (DocumentsUiState) -> Boolean) = awaitState(documents.uiState, condition)

    /**
     * Waits until a document with this name is Ready and returns its item from that state; later
     * actions target the id it carries.
     */
    private fun readyNamed(name: String) =
        await { state -> state.documents.any { it.displayName == name && it.status == DocumentItemStatus.Ready } }
            .documents.first { it.displayName == name }

    @Test
    fun `files, a folder and a refused web page are added after a failed file is retried, then dates, auto-sync and delete`() {
        val inbox = docs.root.resolve("inbox")
        // Without the embedding model the file fails; once the model is there, Retry reads it.
        docs.modelInstalled = false
        documents.onAction(DocumentsAction.FilesDropped(listOf(TestFiles.write(inbox, "late.txt", "Invoice overdue."))))
        // Waits for the Failed status on this file; the unreadable count then reflects it as 1.
        val failed = await { state -> state.documents.any { it.displayName == "late.txt" && it.status is DocumentItemStatus.Failed } }
        assertEquals(1, failed.unreadableCount)
        docs.modelInstalled = true
        documents.onAction(DocumentsAction.RetryClicked(failed.documents.first { it.displayName == "late.txt" }.id))
        readyNamed("late.txt")

        documents.onAction(
            DocumentsAction.FilesDropped(
                listOf(TestFiles.write(inbox, "lease.txt", "The rent is due monthly."), TestFiles.write(inbox, "notes.md", "Budget meeting.")),
            ),
        )
        readyNamed("lease.txt")
        readyNamed("notes.md")

        // The folder is created with one file before pickFolder returns it, so the click imports
        // q1.txt.
        folder = docs.root.resolve("reports").also { TestFiles.write(it, "q1.txt", "Quarterly report.") }
        documents.onAction(DocumentsAction.AddFolderClicked)
        readyNamed("q1.txt")

        // A page on this machine is refused before any document exists: the form keeps it.
        documents.onAction(DocumentsAction.AddWebPageClicked)
        documents.onAction(DocumentsAction.WebUrlChanged("http://127.0.0.1:9/"))
        documents.onAction(DocumentsAction.WebFormSubmitted)
        // The test waits for any error code on the form and then checks that it equals
        // WebPrivateAddress's code for the loopback URL.
        assertEquals(DocumentError.WebPrivateAddress.code, await { it.webForm?.errorCode != null }.webForm?.errorCode)
        // Dismissing closes the form before the date steps open their dialog.
        documents.onAction(DocumentsAction.WebFormDismissed)

        val lease = readyNamed("lease.txt")
        documents.onAction(DocumentsAction.SetDateClicked(lease.id))
        await { it.dialog is DocumentsDialogState.SetDate }
        // The entry gives only a year and month.
        documents.onAction(DocumentsAction.DateEntryChanged("2024-03"))
        documents.onAction(DocumentsAction.DateEntrySubmitted)
        await { it.dialog == null }
        // The date is stored against the document's latest version, so userDate looks up that
        // version id.
        val version = runBlocking { docs.repository.getDocument(lease.id)!!.latestVersionId!! }
        eventually { userDate(version) == DateSource.USER }
        documents.onAction(DocumentsAction.SetDateClicked(lease.id))
        // Reopening the dialog shows userDateSet as true once the user date is stored.
        assertEquals(true, (await { it.dialog is DocumentsDialogState.SetDate }.dialog as DocumentsDialogState.SetDate).userDateSet)
        documents.onAction(DocumentsAction.UseDetectedDateClicked)
        // Choosing the detected date moves the recorded source away from USER.
        eventually { userDate(version) != DateSource.USER }

        documents.onAction(DocumentsAction.AutoSyncChoiceSet(lease.id, AutoSyncChoice.Off))
        // The choice goes through the setAutoSync port to the repository, and the item's autoSync
        // choice comes back as Off.
        await { state -> state.documents.first { it.id == lease.id }.autoSync?.choice == AutoSyncChoice.Off }

        documents.onAction(DocumentsAction.DeleteClicked(lease.id))
        // Delete first opens a confirmation dialog; only DeleteConfirmed removes the document.
        assertIs<DocumentsDialogState.ConfirmDelete>(await { it.dialog != null }.dialog)
        documents.onAction(DocumentsAction.DeleteConfirmed(lease.id))
        val after = await { state -> state.documents.none { it.id == lease.id } }
        // The list stays Loaded with the remaining documents after the removal.
        assertEquals(ContentState.Loaded, after.content)
        // Storage is checked apart from the list, waiting until getDocument returns null.
        eventually { runBlocking { docs.repository.getDocument(lease.id) } == null }
    }

    /**
     * Reads the date source recorded for one version, or null when that version has no date.
     */
    private fun userDate(version: DocumentVersionId) =
        runBlocking { dates.datesFor(listOf(version))[version]?.documentDate?.source }
}
