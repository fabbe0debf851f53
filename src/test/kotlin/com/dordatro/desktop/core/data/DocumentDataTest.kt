/*
 * Runs the document-date and auto-sync repositories against a real workspace SQLite database
 * opened in a fresh temporary directory. Each test first seeds rows directly through the generated
 * queries with readyDocument. It then builds a repository over the same database, the IO
 * dispatcher and the handle's write lock, and checks what the repository reads back. The handle is
 * closed after each test, so the SQLite file is released.
 */
package com.dordatro.desktop.core.data

import com.dordatro.desktop.core.data.autosync.SqlDelightAutoSyncRepository
import com.dordatro.desktop.core.data.document.SqlDelightDocumentDateRepository
import com.dordatro.desktop.core.data.knowledge.SqlDelightSourceRepository
import com.dordatro.desktop.core.database.QuietLogger
import com.dordatro.desktop.core.database.WorkspaceDatabaseHandle
import com.dordatro.desktop.core.database.openWorkspace
import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.autosync.AutoSyncFolder
import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.document.DateConfidence
import com.dordatro.desktop.core.domain.document.DateKind
import com.dordatro.desktop.core.domain.document.DateSource
import com.dordatro.desktop.core.domain.document.DateValue
import com.dordatro.desktop.core.domain.document.DocumentDate
import com.dordatro.desktop.core.domain.ids.AutoSyncFolderId
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.SourceId
import com.dordatro.desktop.core.domain.knowledge.Source
import com.dordatro.desktop.core.domain.knowledge.SourceType
import java.nio.file.Files
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DocumentDataTest {
    /**
     * The file name follows the workspace_<id>.sqlite pattern, and the directory is created when
     * the instance is built, so each instance starts from an empty schema.
     */
    private val handle: WorkspaceDatabaseHandle = openWorkspace(Files.createTempDirectory("docs").resolve("workspace_ws1.sqlite"))
    private val db = handle.database
    /**
     * One fixed instant is used for every created, updated and ready column, so importedAt can be
     * compared against it exactly.
     */
    private val t0 = Instant.parse("2024-03-01T10:00:00Z")

    @AfterTest
    fun close() = handle.close()

    /** A READY document with one version, written the way an import leaves it. */
    private fun readyDocument(brain: String, doc: String, version: String, modifiedAt: Instant? = null) {
        // Several documents may share one brain, so the brain row is inserted only the first time
        // its id is seen.
        if (db.brainQueries.selectBrainById(brain).executeAsOneOrNull() == null) {
            db.brainQueries.insertBrain(brain, "Brain $brain", false, t0, t0, null)
        }
        // The document starts as IMPORTING and becomes ready only after its version row exists, in
        // the same order an import follows.
        db.documentQueries.insertDocument(doc, brain, "$doc.pdf", "application/pdf", "pdf", null, "IMPORTING", null, t0, t0)
        db.documentQueries.insertDocumentVersion(version, doc, "sha-$version", 42L, "files/$version.pdf", "pdf", 1L, t0)
        // The original file modification time is written only when given; it is the date a version
        // falls back to when it has no candidates.
        modifiedAt?.let { db.documentQueries.updateVersionOriginalModifiedAt(it, version) }
        // Marking the document READY for this version comes last, after the version row and its
        // optional file time are in place.
        db.documentQueries.updateDocumentReady(version, t0, doc)
    }

    @Test
    fun `document dates - candidates, a user date and the file time are stored and read back`() = runBlocking {
        readyDocument("b1", "d1", "v1", modifiedAt = Instant.parse("2023-05-06T12:00:00Z"))
        readyDocument("b1", "d2", "v2")
        // A UTC system clock and a zone supplier that always returns UTC let a file time at noon
        // map to the same calendar day; the boolean flag is passed as it stands.
        val dates = SqlDelightDocumentDateRepository(db, Dispatchers.IO, handle.writeLock, Clock.systemUTC(), true) { ZoneOffset.UTC }

        // Neither new version has date candidates yet, so both are listed, in id order.
        assertEquals(listOf(DocumentVersionId("v1"), DocumentVersionId("v2")), dates.versionsNeedingDates(1))
        val header = DocumentDate(DateKind.AUTHORED, DateValue.day(LocalDate.of(2022, 1, 2)), DateSource.CONTENT_HEADER, DateConfidence.HIGH)
        // Only v2 gets a candidate, a high-confidence day taken from the content header.
        dates.replaceCandidates(DocumentVersionId("v2"), listOf(header))
        // v1 has no candidate, so its file time is the date; v2's header date wins.
        var read = dates.datesFor(listOf(DocumentVersionId("v1"), DocumentVersionId("v2")))
        // importedAt comes back as t0, the time readyDocument wrote.
        assertEquals(t0, read.getValue(DocumentVersionId("v1")).importedAt)
        assertEquals(DateSource.ORIGINAL_FILE_MTIME, read.getValue(DocumentVersionId("v1")).documentDate?.source)
        // The file time at noon UTC resolves to the same calendar day under the UTC zone supplier.
        assertEquals(LocalDate.of(2023, 5, 6), read.getValue(DocumentVersionId("v1")).documentDate?.value?.start)
        assertEquals(header, read.getValue(DocumentVersionId("v2")).documentDate)

        // A user date on the document wins over every candidate, and clearing it brings them back.
        dates.setUserDate(DocumentId("d2"), DateValue.month(2021, 7))
        read = dates.datesFor(listOf(DocumentVersionId("v2")))
        // The month-precision user date was set on the document d2, yet it shows up on the read of
        // its version v2.
        assertEquals(DateSource.USER, read.getValue(DocumentVersionId("v2")).documentDate?.source)
        assertEquals(DateValue.month(2021, 7), read.getValue(DocumentVersionId("v2")).documentDate?.value)
        dates.clearUserDate(DocumentId("d2"))
        assertEquals(header, dates.datesFor(listOf(DocumentVersionId("v2"))).getValue(DocumentVersionId("v2")).documentDate)
        // Emptying the candidate list removes the header date. With no user date and no file time
        // on v2, the read date is then null.
        dates.replaceCandidates(DocumentVersionId("v2"), emptyList())
        assertNull(dates.datesFor(listOf(DocumentVersionId("v2"))).getValue(DocumentVersionId("v2")).documentDate)
    }

    @Test
    fun `auto-sync - a folder, a linked path and a choice are stored and read back`() = runBlocking {
        readyDocument("b1", "d1", "v1")
        // A FILE source ties d1 to its origin URI, which later shows up as the candidate's
        // originUri.
        SqlDelightSourceRepository(db, Dispatchers.IO, QuietLogger, handle.writeLock)
            .addSource(Source(SourceId("s1"), BrainId("b1"), DocumentId("d1"), SourceType.FILE, "file:///docs/a.pdf", "a.pdf", t0))
        val autoSync = SqlDelightAutoSyncRepository(db, Dispatchers.IO, QuietLogger, handle.writeLock)
        val folderId = AutoSyncFolderId("f1")
        // The folder is added enabled and never scanned; recording a scan then moves its last
        // status to OK.
        autoSync.addFolder(AutoSyncFolder(folderId, BrainId("b1"), "/docs", true, t0, null, FolderStatus.NEVER_SCANNED))
        autoSync.recordFolderScan(folderId, t0, FolderStatus.OK)
        assertEquals(FolderStatus.OK, autoSync.getFolder(folderId)?.lastStatus)

        // The link stores a.pdf as d1's path within the folder and returns false here; the tracked
        // entry read below carries this folder id.
        assertEquals(false, autoSync.linkPath(DocumentId("d1"), BrainId("b1"), folderId, "a.pdf", null, t0))
        // The Off choice has to show up both in the tracked map and in the pins flow.
        autoSync.setChoice(DocumentId("d1"), BrainId("b1"), AutoSyncChoice.Off)
        // observeTracked is a flow; first() takes its current map keyed by document id.
        val tracked = autoSync.observeTracked(BrainId("b1")).first().getValue(DocumentId("d1"))
        assertEquals(AutoSyncChoice.Off, tracked.choice)
        assertEquals(folderId, tracked.folderId)
        assertEquals(mapOf(DocumentId("d1") to AutoSyncChoice.Off), autoSync.observePins(BrainId("b1")).first())
        // The ready document with its file source is the single candidate; it carries its latest
        // version and the source's origin URI.
        val candidate = autoSync.listCandidates(BrainId("b1")).single()
        assertEquals(DocumentVersionId("v1"), candidate.versionId)
        assertEquals("file:///docs/a.pdf", candidate.originUri)
        assertEquals("a.pdf", autoSync.currentPath(DocumentId("d1")))

        // A file gone from the folder marks the document missing; unlinking the folder revives it.
        assertTrue(autoSync.markMissing(DocumentId("d1"), t0))
        assertEquals("MISSING_AT_SOURCE", db.documentQueries.selectDocumentById("d1").executeAsOne().status)
        // Unlinking returns 1, the one document linked to the folder. It brings that document back
        // to READY, deletes the folder and clears the stored path.
        assertEquals(1, autoSync.unlinkFolder(folderId, t0))
        assertEquals("READY", db.documentQueries.selectDocumentById("d1").executeAsOne().status)
        assertNull(autoSync.getFolder(folderId))
        assertNull(autoSync.currentPath(DocumentId("d1")))
    }
}
