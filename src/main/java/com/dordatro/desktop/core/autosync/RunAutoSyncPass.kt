/*
 * Runs one auto-sync pass over a brain's linked folders and tracked documents, in an order that
 * stays the same from pass to pass. run builds keyed items, rotates them to start at the saved
 * cursor, and hands folders to syncFolder and documents to runCandidate, adding every result into
 * one PassSummary. A folder's scan goes through the planner, then missing files are marked,
 * returned files revived, changed files replaced and new files added. Each import or replacement
 * flow is reduced to one Outcome by terminal and recorded through observed. One WebCircuit is
 * shared by all web pages of the pass, and onProgress carries per-folder add progress.
 */
package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.AutoSyncError
import com.dordatro.desktop.core.domain.autosync.AutoSyncFolder
import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.autosync.PassSummary
import com.dordatro.desktop.core.domain.autosync.ScannedFile
import com.dordatro.desktop.core.domain.autosync.TrackedDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.SourceId
import com.dordatro.desktop.core.domain.knowledge.Source
import com.dordatro.desktop.core.domain.knowledge.SourceType
import com.dordatro.desktop.core.ingestion.ImportProgress
import com.dordatro.desktop.core.ingestion.ImportSource
import com.dordatro.desktop.core.ingestion.VersionCompare
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.AutoSyncConfig
import com.dordatro.desktop.core.settings.IngestionConfig
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext

/**
 * One auto-sync pass over one brain: every linked folder is scanned and reconciled (new files
 * added, changed files re-imported as new versions, vanished files marked missing, returned
 * files revived), then every tracked single file and web page outside a folder is checked.
 *
 * Work runs folder by folder, then document by document, in a stable order. When [run] reaches
 * its deadline it stops between items and hands back a cursor naming the next item, so the next
 * pass starts there.
 */
class RunAutoSyncPass(
    private val services: AutoSyncPassServices,
    private val config: AutoSyncConfig,
    private val ingestion: IngestionConfig,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: Clock,
    private val logger: Logger,
    private val onProgress: (FolderProgress?) -> Unit = {},
) {
    /** A file's size and modification time on disk. */
    data class Stat(val sizeBytes: Long, val modifiedAt: Instant)

    /** How one import or version replacement ended. */
    sealed interface Outcome {
        /**
         * Counted as added when a new file was imported and as updated when a replacement made a
         * new version.
         */
        data class Ready(val documentId: DocumentId) : Outcome

        /**
         * Counted as relinked when adding a folder file and as unchanged when replacing a version.
         */
        data class Linked(val existingDocumentId: DocumentId) : Outcome

        /**
         * The code is what observed records as the document's error; the id may be null.
         */
        data class Failed(val documentId: DocumentId?, val code: String) : Outcome
    }

    /**
     * Shared by the web pages of one pass: after [MAX_WEB_FAILURES] pages in a row could not be
     * reached, the rest wait for a later pass instead of each timing out.
     */
    class WebCircuit {
        /**
         * Counts only the failures since the last success.
         */
        private var consecutiveFailures = 0

        /**
         * Three failures in a row open the circuit. checkWebPage returns before fetching while it
         * is open, so succeeded is never reached again and the circuit stays open for the rest of
         * the pass.
         */
        val open: Boolean get() = consecutiveFailures >= MAX_WEB_FAILURES

        fun succeeded() {
            consecutiveFailures = 0
        }

        fun failed() {
            consecutiveFailures++
        }
    }

    private val repository get() = services.repository

    /**
     * Runs the pass for [brainId]. [eligible] is the brain's own auto-sync setting, which
     * documents that follow it use; [cursor] is where a pass cut short by its deadline stopped.
     */
    suspend fun run(
        brainId: BrainId,
        eligible: Boolean,
        cursor: String?,
        deadline: Instant,
        trigger: PassTrigger,
    ): PassResult {
        // Sorting by id keeps the item order the same from pass to pass, so a saved cursor points
        // to the same position next time.
        val folders = repository.listFolders(brainId).sortedBy { it.id.value }
        // Documents linked to a folder are left to syncFolder; only unlinked documents that the
        // policy tracks are checked one by one.
        val candidates = repository.listCandidates(brainId)
            .filter { it.folderId == null && AutoSyncPolicy.isTracked(it.choice, it.folderEnabled, eligible) }
            .sortedBy { it.documentId.value }
        // The prefix keeps a folder id and a document id with the same value apart; the key is
        // also the cursor value.
        val items = folders.map { FOLDER_KEY + it.id.value to it } + candidates.map { DOCUMENT_KEY + it.documentId.value to it }
        // A cursor naming an item still present resumes there; the items before it run last.
        val start = items.indexOfFirst { it.first == cursor }.coerceAtLeast(0)
        // Items [A, B, C, D] with cursor C give start 2 and the order [C, D, A, B]; a null or
        // unknown cursor gives -1, coerced to 0, which keeps the sorted order.
        val ordered = items.drop(start) + items.take(start)

        // A new circuit for every pass, so a later pass always tries its web pages again.
        val web = WebCircuit()
        var summary = PassSummary()
        var nextCursor: String? = null
        for ((key, item) in ordered) {
            // Checked before each item; the first item not started becomes the cursor.
            if (!clock.instant().isBefore(deadline)) {
                nextCursor = key
                break
            }
            // A document check always counts as finished; only a folder can stop partway through.
            val (result, finished) = when (item) {
                is AutoSyncFolder -> syncFolder(brainId, item, deadline)
                else -> runCandidate(brainId, item as TrackedDocument, trigger, web) to true
            }
            summary += result
            // A folder cut short becomes the cursor, so the next pass starts with that folder and
            // scans it again from the beginning.
            if (!finished) {
                nextCursor = key
                break
            }
        }
        // Follow-up work is queued only when some document gained content or a link in this pass.
        if (summary.added + summary.updated + summary.relinked > 0) services.queueImportFollowUps()
        // The marker is set only when some document moved between missing and present.
        if (summary.revived + summary.markedMissing > 0) services.ensureEmbeddingsReviveMarker()
        logger.info(
            "auto_sync_brain_done",
            "trigger" to trigger.name,
            "checked" to summary.checked,
            "added" to summary.added,
            "updated" to summary.updated,
            "relinked" to summary.relinked,
            "missing" to summary.markedMissing,
            "revived" to summary.revived,
            "failed" to summary.failed,
            "stoppedAtDeadline" to (nextCursor != null),
        )
        // The pass stopped at its deadline exactly when a cursor was set, including when a folder
        // was cut short.
        return PassResult(summary, nextCursor, stoppedAtDeadline = nextCursor != null)
    }

    /** Reconciles one linked folder. The flag is false when the deadline cut the folder short. */
    private suspend fun syncFolder(brainId: BrainId, folder: AutoSyncFolder, deadline: Instant): Pair<PassSummary, Boolean> {
        val root = Path.of(folder.rootPath)
        val listed = when (val scan = services.scanner.scan(root)) {
            is ScanOutcome.Unavailable -> {
                repository.recordFolderScan(folder.id, clock.instant(), scan.status)
                logger.warn("auto_sync_folder_unavailable", "folderId" to folder.id.value, "status" to scan.status.name)
                return PassSummary() to true
            }
            is ScanOutcome.Listed -> scan
        }
        // Stored links are compared with the listed files to decide what to add, check, revive and
        // mark missing.
        val plan = AutoSyncPlanner.plan(repository.listLinks(folder.id), listed.files, folder.enabled)
        // Every listed file counts as checked; skipped adds the planner's skips to the
        // placeholders and saved answers the scanner left out.
        var summary = PassSummary(
            checked = listed.files.size,
            unchanged = plan.unchanged,
            skipped = plan.skipped + listed.placeholdersSkipped + listed.savedAnswersSkipped,
        )
        // Marking missing and reviving have no deadline check; only changed files and new files
        // can be cut short.
        for (link in plan.toMarkMissing) {
            // Re-checked at the last moment: a file being saved may be briefly absent from a scan.
            if (stillGone(root, link.relativePath) && repository.markMissing(link.documentId, clock.instant())) {
                summary += PassSummary(markedMissing = 1)
            }
        }
        for (linked in plan.toRevive) {
            val outcome = replace(linked.link.documentId, ImportSource.file(root.resolve(linked.file.relativePath)))
            // Any outcome but a failure, including a Linked or null one, counts as revived.
            summary += if (outcome is Outcome.Failed) PassSummary(failed = 1) else PassSummary(revived = 1)
            observed(brainId, linked.link.documentId, linked.file.modifiedAt, outcome)
        }
        for (linked in plan.toCheck) {
            // Returning here skips recording the folder scan, so the folder keeps its previous
            // scan status.
            if (!clock.instant().isBefore(deadline)) return summary to false
            val outcome = replace(linked.link.documentId, ImportSource.file(root.resolve(linked.file.relativePath)))
            // An outcome that is neither a new ready version nor a failure counts as unchanged.
            summary += when (outcome) {
                is Outcome.Ready -> PassSummary(updated = 1)
                is Outcome.Linked, null -> PassSummary(unchanged = 1)
                is Outcome.Failed -> PassSummary(failed = 1)
            }
            observed(brainId, linked.link.documentId, linked.file.modifiedAt, outcome)
        }
        // New files come last, after every existing link has been reconciled.
        val (added, finished) = addFiles(brainId, folder, root, plan.toAdd, deadline)
        summary += added
        // The OK status is recorded only when every new file was handled before the deadline.
        if (finished) repository.recordFolderScan(folder.id, clock.instant(), FolderStatus.OK)
        return summary to finished
    }

    /** Adds the folder's new files, reporting progress; a file already in the brain is linked. */
    private suspend fun addFiles(
        brainId: BrainId,
        folder: AutoSyncFolder,
        root: Path,
        files: List<ScannedFile>,
        deadline: Instant,
    ): Pair<PassSummary, Boolean> {
        // An empty list returns before any progress is reported.
        if (files.isEmpty()) return PassSummary() to true
        // Keys are lowercased, so an ignored "docs/a.txt" also matches a scanned "Docs/A.txt".
        val ignored = repository.listIgnored(folder.id).associateBy { it.relativePath.lowercase() }
        var summary = PassSummary()
        var alreadyHere = 0
        try {
            for ((index, file) in files.withIndex()) {
                // Progress is reported before each file, with done equal to the index; the finally
                // clears it with null on every exit, including the deadline return and exceptions.
                onProgress(FolderProgress(folder.id, index, files.size, alreadyHere))
                if (!clock.instant().isBefore(deadline)) return summary to false
                val path = root.resolve(file.relativePath)
                // Uses the scanned size, so a file over the limit is skipped without being read.
                if (file.sizeBytes > ingestion.maxFileBytes) {
                    summary += PassSummary(skipped = 1)
                    continue
                }
                // Any failure reading the file yields null, which counts as failed.
                val sha256 = withContext(ioDispatcher) { runCatching { sha256Of(path) }.getOrNull() }
                if (sha256 == null) {
                    summary += PassSummary(failed = 1)
                    continue
                }
                // A file the user removed from the brain stays out until its content changes.
                val skippedBefore = ignored[file.relativePath.lowercase()]
                if (skippedBefore != null) {
                    // Unchanged bytes keep the file out; new bytes drop the ignore record and let
                    // the file be imported.
                    if (skippedBefore.sha256 == sha256) {
                        summary += PassSummary(skipped = 1)
                        continue
                    }
                    repository.forgetIgnored(folder.id, skippedBefore.relativePath)
                }
                val source = ImportSource.file(path)
                // A ready or missing document with the same hash already holds these bytes, so no
                // import is needed.
                val existing = services.documents.findReadyOrMissingByHash(brainId, sha256)
                if (existing != null) {
                    alreadyHere++
                    // The same bytes are linked once; a second copy in the folder adds nothing.
                    if (repository.currentPath(existing.id) == null) {
                        link(brainId, folder, file, existing.id, aliasOf(brainId, existing.id, source))
                        summary += PassSummary(relinked = 1)
                    } else {
                        summary += PassSummary(skipped = 1)
                    }
                    continue
                }
                // Imports silently; the flow is reduced to its last terminal stage.
                summary += when (val outcome = terminal(services.importDocuments.importSources(brainId, listOf(source), announce = false))) {
                    is Outcome.Ready -> {
                        link(brainId, folder, file, outcome.documentId, alias = null)
                        PassSummary(added = 1)
                    }
                    is Outcome.Linked -> {
                        alreadyHere++
                        link(brainId, folder, file, outcome.existingDocumentId, alias = null)
                        PassSummary(relinked = 1)
                    }
                    is Outcome.Failed, null -> PassSummary(failed = 1)
                }
            }
        } finally {
            onProgress(null)
        }
        return summary to true
    }

    private suspend fun link(brainId: BrainId, folder: AutoSyncFolder, file: ScannedFile, documentId: DocumentId, alias: Source?) {
        // Records the file's modification time with no error code right after linking.
        repository.linkPath(documentId, brainId, folder.id, file.relativePath, alias, clock.instant())
        repository.recordObserved(documentId, brainId, file.modifiedAt, null)
    }

    // Builds a new source under a random id for an existing document, taking this file's type, URI
    // and display name.
    private fun aliasOf(brainId: BrainId, documentId: DocumentId, source: ImportSource) = Source(
        id = SourceId.random(),
        brainId = brainId,
        documentId = documentId,
        sourceType = source.sourceType,
        originalUri = source.originalUri,
        displayName = source.displayName,
        addedAt = clock.instant(),
    )

    /** Checks a tracked file that belongs to no folder. */
    internal suspend fun checkSingleFile(brainId: BrainId, candidate: TrackedDocument): PassSummary {
        // An origin that is not a valid file URI cannot be turned into a path and is skipped.
        val path = runCatching { Path.of(URI(candidate.originUri)) }.getOrNull() ?: return PassSummary(skipped = 1)
        val stat = withContext(ioDispatcher) { statPath(path) }
        // When no stat comes back, only a ready document is marked missing, and only when
        // markMissing reports a change.
        if (stat == null) {
            return if (candidate.status == DocumentStatus.Ready && repository.markMissing(candidate.documentId, clock.instant())) {
                PassSummary(checked = 1, markedMissing = 1)
            } else {
                PassSummary(checked = 1, skipped = 1)
            }
        }
        // A missing document whose file is back is revived by replacing its version.
        if (candidate.status == DocumentStatus.MissingAtSource) {
            val outcome = replace(candidate.documentId, ImportSource.file(path))
            observed(brainId, candidate.documentId, stat.modifiedAt, outcome)
            return if (outcome is Outcome.Failed) PassSummary(checked = 1, failed = 1) else PassSummary(checked = 1, revived = 1)
        }
        if (candidate.status != DocumentStatus.Ready) return PassSummary(checked = 1, skipped = 1)
        // Falls back to the import-time modification time when no check has yet recorded one.
        val lastSeen = candidate.lastSeenModifiedAt ?: candidate.originalModifiedAt
        // Both must match: the same size with a newer modification time still leads to a
        // replacement.
        if (stat.sizeBytes == candidate.fileSizeBytes && stat.modifiedAt == lastSeen) return PassSummary(checked = 1, unchanged = 1)
        if (stat.sizeBytes > ingestion.maxFileBytes) {
            // Records the new modification time with the too-large code and leaves the document's
            // version as it is.
            repository.recordObserved(candidate.documentId, brainId, stat.modifiedAt, AutoSyncError.FileTooLarge.code)
            return PassSummary(checked = 1, skipped = 1)
        }
        val outcome = replace(candidate.documentId, ImportSource.file(path))
        // The file changed while it was being read: keep the old mark so the next pass reads it again.
        val after = withContext(ioDispatcher) { statPath(path) }
        // Stat is a data class, so any difference in size or modification time counts as a change.
        if (after != stat) {
            repository.recordObserved(candidate.documentId, brainId, lastSeen, AutoSyncError.FileChangedWhileReading.code)
            return PassSummary(checked = 1, failed = 1)
        }
        observed(brainId, candidate.documentId, stat.modifiedAt, outcome)
        // Every path past the stat counts the file as checked once, plus the outcome's own count.
        return PassSummary(checked = 1) + when (outcome) {
            is Outcome.Ready -> PassSummary(updated = 1)
            is Outcome.Linked, null -> PassSummary(unchanged = 1)
            is Outcome.Failed -> PassSummary(failed = 1)
        }
    }

    /**
     * Re-fetches a tracked web page once its check interval has passed (a manual pass checks at
     * once) and keeps a new version only when its text changed.
     */
    internal suspend fun checkWebPage(
        brainId: BrainId,
        candidate: TrackedDocument,
        trigger: PassTrigger,
        web: WebCircuit,
    ): PassSummary {
        // Only ready pages are checked; a page in any other state is skipped.
        if (candidate.status != DocumentStatus.Ready) return PassSummary(skipped = 1)
        val now = clock.instant()
        val lastChecked = candidate.lastSeenModifiedAt
        // With a 24-hour interval and a last check at 10:00, the page is due from 10:00 the next
        // day, that instant included, since the test is not-before.
        val due = trigger == PassTrigger.MANUAL || lastChecked == null ||
            !now.isBefore(lastChecked.plus(Duration.ofHours(config.webCheckIntervalHours.toLong())))
        // A page that is not yet due adds nothing, not even to checked.
        if (!due) return PassSummary()
        // An open circuit skips the page without fetching it.
        if (web.open) return PassSummary(skipped = 1)
        val page = try {
            services.webFetcher.fetch(candidate.originUri)
        } catch (e: DocumentException) {
            // Only offline and timeout errors count toward the circuit; every error records the
            // previous check time with its code.
            if (e.error == DocumentError.WebOffline || e.error == DocumentError.WebTimeout) web.failed()
            repository.recordObserved(candidate.documentId, brainId, lastChecked, e.error.code)
            return PassSummary(checked = 1, failed = 1)
        }
        // Any successful fetch resets the count, even if the page is then rejected as moved.
        web.succeeded()
        try {
            // A redirect to another URL, or a URL that cannot be parsed, counts as moved and keeps
            // the old version.
            if (runCatching { URI(page.finalUrl) != URI(candidate.originUri) }.getOrDefault(true)) {
                repository.recordObserved(candidate.documentId, brainId, now, AutoSyncError.WebMoved.code)
                return PassSummary(checked = 1, failed = 1)
            }
            // The source keeps the tracked URI rather than the fetched one, and falls back to it
            // when the page has no title.
            val source = ImportSource(page.path, candidate.originUri, SourceType.WEB, page.title ?: candidate.originUri)
            // Compares extracted text, so a fetch whose bytes differ but whose text is the same
            // makes no new version.
            val outcome = replace(candidate.documentId, source, VersionCompare.TEXT)
            observed(brainId, candidate.documentId, now, outcome)
            return PassSummary(checked = 1) + when (outcome) {
                is Outcome.Ready -> PassSummary(updated = 1)
                is Outcome.Linked, null -> PassSummary(unchanged = 1)
                is Outcome.Failed -> PassSummary(failed = 1)
            }
        } finally {
            // NonCancellable lets the fetched page be deleted even when the pass is cancelled.
            withContext(NonCancellable + ioDispatcher) { deleteWebPage(page) }
        }
    }

    // Compares by bytes unless told otherwise; only web pages compare by text.
    private suspend fun replace(
        documentId: DocumentId,
        source: ImportSource,
        compareBy: VersionCompare = VersionCompare.BYTES,
    ): Outcome? = terminal(services.importDocuments.replaceVersion.replace(documentId, source, compareBy))

    /** The last terminal stage of [progress], or null when it ended without one. */
    private suspend fun terminal(progress: Flow<ImportProgress>): Outcome? {
        // A mutable holder passed to the collector; its element is read only after collect
        // returns.
        val accumulator = Ref.ObjectRef<Outcome?>()
        progress.collect(TerminalFoldCollector(accumulator))
        return accumulator.element
    }

    private suspend fun observed(brainId: BrainId, documentId: DocumentId, seen: Instant, outcome: Outcome?) {
        // Only a failure records an error code; any other outcome records null.
        repository.recordObserved(documentId, brainId, seen, (outcome as? Outcome.Failed)?.code)
    }

    private fun sha256Of(path: Path): String {
        // Reads the file in 64 KiB chunks, so a large file is never held in memory at once.
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(HASH_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Byte formatting gives two lowercase hex digits per byte, so the digest is always 64
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val FOLDER_KEY = "folder:"
        const val DOCUMENT_KEY = "document:"
        /**
         * The number of unreachable pages in a row that opens the web circuit.
         */
        const val MAX_WEB_FAILURES = 3
        const val HASH_BUFFER_BYTES = 64 * 1024
    }
}
