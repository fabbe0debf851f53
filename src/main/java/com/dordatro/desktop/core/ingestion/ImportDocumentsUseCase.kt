package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.document.Document
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.DocumentStatus
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId
import com.dordatro.desktop.core.domain.ids.SourceId
import com.dordatro.desktop.core.domain.knowledge.Source
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.IngestionConfig

import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Imports documents into a brain and reports each file's [ImportProgress].
 * Failures converge to a FAILED document record.
 */
class ImportDocumentsUseCase(
    internal val services: ImportServices,
    extraction: ExtractionPipeline,
    private val indexers: DocumentIndexers,
    private val ioDispatcher: CoroutineDispatcher,
    private val clock: Clock,
    private val logger: Logger,
    private val ingestion: IngestionConfig = IngestionConfig(),
    /** Tracks announced imports; optional. */
    private val activity: ImportActivityTracker? = null,
) {
    /** Supervised scope on the IO dispatcher for extraction work. */
    private val extractionScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    internal val folders = FolderExpander(ingestion)
    private val materializer = VersionMaterializer(
        services = services,
        extraction = extraction,
        indexers = indexers,
        ioDispatcher = ioDispatcher,
        clock = clock,
        ingestion = ingestion,
        extractionScope = extractionScope,
    )
    val replaceVersion = ReplaceDocumentVersionUseCase(
        services = services,
        materializer = materializer,
        indexers = indexers,
        ioDispatcher = ioDispatcher,
        clock = clock,
        logger = logger,
        ingestion = ingestion,
    )

    /**
     * Imports the files at [sources] into [brainId], streaming [ImportProgress]
     * for each file. With `announce` the flow is registered with the
     * [ImportActivityTracker].
     */
    fun importFiles(
        brainId: BrainId,
        sources: List<Path>,
        announce: Boolean = true,
    ): Flow<ImportProgress> =
        importSources(brainId, sources.map { ImportSource.file(it) }, announce)

    /**
     * Expands directories and imports every file found. A refused folder
     * (empty or too large) emits a Failed progress instead.
     */
    fun importPaths(brainId: BrainId, paths: List<Path>): Flow<ImportProgress> = channelFlow {
        // Every path is expanded before anything is emitted, so refused-folder failures come
        // before any file progress.
        val expansions = withContext(ioDispatcher) {
            folders.expand(paths)
        }
        for (expansion in expansions) {
            val error = when (expansion.refusal) {
                FolderRefusal.EMPTY -> DocumentError.FolderEmpty
                FolderRefusal.TOO_LARGE -> DocumentError.FolderTooLarge
                null -> null
            }
            if (error != null) {
                logger.warn("import_folder_rejected", "code" to error.code)
                send(
                    ImportProgress(
                        displayName = expansion.folder.fileName.toString(),
                        documentId = null,
                        stage = ImportStage.Failed(error),
                    ),
                )
            }
        }
        // Files from all non-refused folders are imported together in one nested flow.
        val files = expansions.flatMap { it.files }
        if (files.isNotEmpty()) {
            importFiles(brainId, files, announce = false).collect { send(it) }
        }
    }

    /**
     * Imports each of [sources] into [brainId]. With `announce` the flow is
     * registered with the [ImportActivityTracker].
     */
    fun importSources(
        brainId: BrainId,
        sources: List<ImportSource>,
        announce: Boolean = true,
    ): Flow<ImportProgress> {
        val flow = channelFlow {
            // Sources are imported one at a time, in list order.
            for (source in sources) {
                importOne(brainId, source)
            }
        }
        return if (announce) tracked(flow, brainId) else flow
    }

    /**
     * Re-imports a Failed document in place from a stored copy of its source
     * file; without one the document stays Failed with FileUnavailable.
     */
    fun retryDocument(documentId: DocumentId): Flow<ImportProgress> = tracked(channelFlow {
        val document = services.repository.getDocument(documentId)
        // Documents that are missing or not Failed end the flow without emitting anything.
        if (document == null || document.status !is DocumentStatus.Failed) {
            logger.warn("document_retry_rejected", "documentId" to documentId.value)
            return@channelFlow
        }
        send(ImportProgress(document.displayName, document.id, ImportStage.Queued))
        val storePath = findRetrySource(document)
        if (storePath == null) {
            // This overwrites the earlier failure code with FileUnavailable.
            services.persistence.markFailed(document.id, DocumentError.FileUnavailable.code)
            send(ImportProgress(
                document.displayName, document.id,
                ImportStage.Failed(DocumentError.FileUnavailable),
            ))
            return@channelFlow
        }
        // Reset the status to importing before re-running the import.
        services.persistence.markImporting(document.id)
        runGuarded(document) {
            // No hash is passed on retry.
            finishImport(document, storePath, null)
        }
    })

    /** Registers the flow with the activity tracker when there is one. */
    private fun tracked(flow: Flow<ImportProgress>, brainId: BrainId? = null): Flow<ImportProgress> {
        val tracker = activity ?: return flow
        // track may decline to register and return null. In that case the untracked flow is used.
        return tracker.track(flow, brainId) ?: flow
    }

    /**
     * Imports one source: rejects unsupported types and oversized files,
     * replaces an existing Ready or MissingAtSource document for the same
     * source with a new version, and otherwise imports a new document.
     */
    private suspend fun ProducerScope<ImportProgress>.importOne(
        brainId: BrainId,
        source: ImportSource,
    ) {
        val localPath = source.path
        val displayName = source.displayName
        val fileType = SupportedDocumentType.forExtension(extensionOf(localPath))
            ?: run {
                // Logs kind and code only, not the file name.
                logger.warn("import_file_rejected", "code" to DocumentError.UnsupportedFileType.code, "kind" to extensionOf(localPath))
                send(ImportProgress(displayName, null, ImportStage.Failed(DocumentError.UnsupportedFileType)))
                return
            }

        // Pre-flight size check.
        val preflightSize = withContext(ioDispatcher) { runCatching { Files.size(localPath) }.getOrNull() }
        // When the size can't be read (null), the file is not rejected here and goes on to import.
        if (preflightSize != null && preflightSize > ingestion.maxFileBytes) {
            // Integer division rounds down, for example 5,767,168 bytes / 1,048,576 = 5 MB.
            logger.warn("import_file_rejected", "code" to DocumentError.FileTooLarge.code, "kind" to fileType.name, "mb" to preflightSize / BYTES_PER_MB)
            send(ImportProgress(displayName, null, ImportStage.Failed(DocumentError.FileTooLarge)))
            return
        }

        val existingSource = services.sources.findByUri(brainId, source.originalUri)
        val existing = existingSource?.let { services.repository.getDocument(it.documentId) }
        // Only Ready or MissingAtSource documents get a new version. Importing or Failed ones for
        // the same URI are imported again as a fresh document.
        if (existing == null || (existing.status != DocumentStatus.Ready && existing.status != DocumentStatus.MissingAtSource)) {
            val now = clock.instant()
            val docId = DocumentId.random()
            val importing = Document(
                id = docId,
                brainId = brainId,
                displayName = displayName,
                mediaType = fileType.mediaType,
                originalExtension = extensionOf(localPath),
                latestVersionId = null,
                status = DocumentStatus.Importing,
                createdAt = now,
                updatedAt = now,
            )
            // The row is created inside the guard, so a failure anywhere afterwards still ends as
            // a FAILED row rather than a stuck Importing one.
            runGuarded(importing, createRow = true) {
                val stored = withContext(ioDispatcher) { services.fileStore.importSource(localPath, importing.id) }
                // Identical content already in the brain: link to it instead of importing again.
                val duplicate = services.repository.findReadyByHash(brainId, stored.sha256)
                if (duplicate != null) {
                    linkAsAlias(importing, duplicate.id, source)
                    return@runGuarded
                }
                // Only non-duplicates get their source row here. The alias path adds its own row
                // pointing at the existing document.
                services.sources.addSource(sourceRow(importing, source))
                finishImport(importing, stored.relativePath, stored.sha256)
            }
        } else {
            // Re-importing the same original location replaces its content.
            replaceVersion.replace(existing.id, source).collect { send(it) }
        }
    }

    /** Builds the source link row for a document. */
    internal fun sourceRow(document: Document, source: ImportSource): Source =
        Source(
            id = SourceId.random(),
            brainId = document.brainId,
            documentId = document.id,
            sourceType = source.sourceType,
            originalUri = source.originalUri,
            displayName = document.displayName,
            addedAt = clock.instant(),
        )

    /**
     * Materializes the version, marks the document ready with the current
     * embedding model and emits Ready.
     */
    private suspend fun ProducerScope<ImportProgress>.finishImport(
        document: Document,
        relativePath: String,
        sha256: String?,
        versionId: DocumentVersionId = DocumentVersionId.random(),
    ) {
        materializer.materialize(document, relativePath, sha256, versionId) { stage ->
            send(ImportProgress(document.displayName, document.id, stage))
        }
        // This is reached only if materialize returns normally. Its exceptions skip the Ready mark
        // and go to runGuarded.
        services.persistence.markReadyVerified(document.id, versionId, indexers.embeddingModelId)
        send(ImportProgress(document.displayName, document.id, ImportStage.Ready))
    }

    /**
     * Runs [block] (after creating the importing row when [createRow]). Any
     * failure marks the document FAILED with its index entries removed and
     * emits Failed: a [DocumentException] with its own code, other exceptions
     * as [DocumentError.DatabaseFailure], running out of resources as
     * [DocumentError.ResourceLimitExceeded]. Cancellation and other VM errors
     * are rethrown.
     */
    private suspend fun ProducerScope<ImportProgress>.runGuarded(
        document: Document,
        createRow: Boolean = false,
        block: suspend () -> Unit,
    ) {
        try {
            if (createRow) services.persistence.createImportingDocument(document)
            block()
        } catch (cancelled: CancellationException) {
            // CancellationException is itself an Exception, so this catch must stay ahead of the
            // generic one. Otherwise a cancelled import would be recorded as a FAILED document
            // instead of propagating.
            throw cancelled
        } catch (oom: VirtualMachineError) {
            // Only out-of-resources errors are turned into a FAILED document. Any other
            // VirtualMachineError propagates unchanged.
            if (!isOutOfResources(oom)) throw oom
            // NonCancellable lets the index removal and FAILED mark finish even while the
            // collecting coroutine is being cancelled.
            withContext(NonCancellable) { failDeterministically(document, DocumentError.ResourceLimitExceeded) }
            logger.warn("document_import_out_of_resources", "documentId" to document.id.value, "kind" to oom.kind())
            send(
                ImportProgress(
                    document.displayName,
                    document.id,
                    ImportStage.Failed(DocumentError.ResourceLimitExceeded),
                ),
            )
        } catch (failure: Exception) {
            // Only DocumentException carries its own code. Any other exception is reported as
            // DatabaseFailure.
            val code = (failure as? DocumentException)?.error ?: DocumentError.DatabaseFailure
            logger.error("document_import_exception", failure, "documentId" to document.id.value, "code" to code.code)
            withContext(NonCancellable) { failDeterministically(document, code) }
            send(ImportProgress(document.displayName, document.id, ImportStage.Failed(code)))
        }
    }

    /** Removes the document from every index and marks it FAILED. */
    private suspend fun failDeterministically(document: Document, code: DocumentError) {
        // Cleanup errors are logged and swallowed, so the caller still emits Failed for the
        // document.
        try {
            indexers.fts.removeDocument(document.id)
            indexers.unitFts.removeDocument(document.id)
            indexers.embedding.removeDocument(document.id)
            services.persistence.markFailed(document.id, code.code)
        } catch (cleanupFailure: Exception) {
            logger.error("import_cleanup_failed", cleanupFailure, "documentId" to document.id.value)
        }
    }

    /**
     * Drops the new [document] and links [source] to the [existing] document
     * instead, then emits Linked.
     */
    private suspend fun ProducerScope<ImportProgress>.linkAsAlias(
        document: Document,
        existing: DocumentId,
        source: ImportSource,
    ) {
        // These steps run to completion even on cancellation, so the new importing row and its
        // stored copy are not left behind without the alias link.
        withContext(NonCancellable) {
            services.repository.deleteDocument(document.id)
            // The dropped document's stored copy is not needed any more.
            withContext(ioDispatcher) { services.fileStore.deleteSources(document.id) }
            // Copying with the existing id makes the new source row point at the duplicate
            // document, while keeping this file's display name.
            services.sources.addSource(sourceRow(document.copy(id = existing), source))
        }
        logger.info("document_import_linked", "existingId" to existing.value)
        // documentId is null because the new document row was just deleted. The caller learns the
        // surviving id from Linked.
        send(ImportProgress(document.displayName, null, ImportStage.Linked(existing)))
    }

    /**
     * Finds a file to retry from: the first imported version's file that still
     * exists, else any stored source for the document.
     */
    private suspend fun findRetrySource(document: Document): String? {
        // Paths are checked in the order listVersions returns them. firstOrNull stops at the first
        // stored file that still exists.
        val fromVersions = services.persistence.listVersions(document.id)
            .map { it.importedRelativePath }
            .firstOrNull { withContext(ioDispatcher) { services.fileStore.exists(it) } }
        if (fromVersions != null) return fromVersions
        return withContext(ioDispatcher) { services.fileStore.findExistingSource(document.id) }
    }

    /**
     * "report.PDF" gives "pdf" and "a.tar.gz" gives "gz". "README" or "file." gives null.
     */
    private fun extensionOf(source: Path): String? =
        source.fileName?.toString()?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)

    companion object {
        // 1 MB here is 1,048,576 bytes.
        private const val BYTES_PER_MB = 1024L * 1024L

        const val MAX_CONCURRENT_IMPORTS = 2
    }
}

/** Whether [error] means the import ran out of memory or stack, rather than a broken VM. */
internal fun isOutOfResources(error: VirtualMachineError): Boolean =
    error is OutOfMemoryError || error is StackOverflowError

/** The kind of resource [this] ran out of, for logs. */
internal fun VirtualMachineError.kind(): String =
    when (this) {
        is OutOfMemoryError -> "memory"
        is StackOverflowError -> "stack"
        else -> "other"
    }
