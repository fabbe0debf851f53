/*
 * Deletes a stage's staged source file, then tries to remove its parent directory, with only that
 * second attempt wrapped in a Result.
 */
package com.dordatro.desktop.core.sync

import java.nio.file.Files

private fun cleanStagedSource(stage: RemoteDocumentMaterializer.SnapshotDocumentStage): Result<Boolean> {
    Files.deleteIfExists(stage.stagedSource)
    return runCatching {
        Files.deleteIfExists(stage.stagedSource.parent)
    }
}
