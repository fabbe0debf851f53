/*
 * Writes a promotion journal for a batch, with one entry giving document, version and relative
 * path for each stage whose imported file is not yet in the file store.
 */
package com.dordatro.desktop.core.sync

import java.nio.file.Files
import java.nio.file.StandardCopyOption

private fun RemoteDocumentMaterializer.promoteSnapshotStages(stages: List<RemoteDocumentMaterializer.SnapshotDocumentStage>, batchId: String) {
    val entries = stages
        .filterNot { stage -> fileStore.exists(stage.importedRelativePath) }
        .map { stage ->
            RemoteDocumentMaterializer.PromotionJournalEntry(
                documentId = stage.document.id,
                versionId = stage.version.id,
                relativePath = stage.importedRelativePath,
            )
        }
    // When every stage is already present, neither the directory nor a journal file is created.
    if (entries.isEmpty()) return
    val dir = Files.createDirectories(promotionJournalDirectory())
    val journal = dir.resolve("$batchId.journal")
    val partial = dir.resolve("$batchId.journal.part")
    // Written to a partial file first, then moved into place atomically.
    Files.write(partial, entries.map(::encodeJournalEntry))
    // REPLACE_EXISTING lets a rerun with the same batchId overwrite its earlier journal.
    Files.move(partial, journal, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
}
