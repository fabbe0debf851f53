package com.dordatro.desktop.core.ingestion.classic

import com.dordatro.desktop.core.data.brain.BrainRepository
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.ingestion.ImportActivityTracker
import com.dordatro.desktop.core.ingestion.ImportDocumentsUseCase
import com.dordatro.desktop.core.logging.Logger
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Imports a [ClassicExport] into the workspace in one go: ensures every
 * mapped Classic brain exists (reusing a same-named brain instead of
 * duplicating it), then feeds each brain's local file paths through the
 * existing [ImportDocumentsUseCase].
 *
 * Runs holding the [ImportActivityTracker] open for the whole batch
 * when one is wired.
 */
class ImportFromClassicUseCase(
    private val brains: BrainRepository,
    private val importDocuments: ImportDocumentsUseCase,
    private val activity: ImportActivityTracker?,
    private val logger: Logger,
) {
    fun run(
        workspaceId: WorkspaceId,
        export: ClassicExport,
    ): Flow<ClassicImportEvent> = flow {
        // Resolve target brains up front. Paths that can't be parsed are
        // dropped here; the rest become per-brain file batches for the
        // importer.
        val existing = brains.observeBrains(workspaceId).first()
        var reused = 0
        // existing is one snapshot taken before any creation, so two export brains with the same
        // name both get newly created rather than sharing one.
        val targets = export.brains.map { brain ->
            val match = existing.firstOrNull { it.name.trim().equals(brain.name, ignoreCase = true) }
            if (match != null) reused++
            val id = match?.id ?: brains.createBrain(workspaceId, brain.name).id
            id to brain.paths.mapNotNull(::pathOrNull)
        }
        logger.info(
            "classic_import_started",
            "brains" to targets.size,
            "reused" to reused,
            "paths" to targets.sumOf { it.second.size },
        )
        emit(ClassicImportEvent.BrainsReady(targets.map { it.first }))

        val importAll: suspend () -> Unit = {
            for ((brainId, paths) in targets) {
                // A brain whose paths all failed to parse is still created and listed in
                // BrainsReady, but never reaches the importer.
                if (paths.isEmpty()) continue
                emitAll(importDocuments.importFiles(brainId, paths).map { ClassicImportEvent.Progress(it) })
            }
        }
        // The hold spans every brain's import, not one at a time.
        if (activity != null) activity.hold(importAll) else importAll()

        // Only reached if every import flow completes; an exception skips this log.
        logger.info("classic_import_finished", "brains" to targets.size)
    }

    // Path.of throws on malformed input; such paths are treated as absent.
    private fun pathOrNull(text: String): Path? = runCatching { Path.of(text) }.getOrNull()
}
