package com.dordatro.desktop.core.sync

import java.nio.file.Files
import java.nio.file.Path

/** Deletes the staged source and the canonical temp file; returns whether the temp file existed. */
internal suspend fun stageSnapshotDocument(
    stagedSource: Path,
    canonicalTemp: Path,
): Boolean {
    // Runs first; if it throws, the canonical temp file is never deleted.
    Files.deleteIfExists(stagedSource)
    return Files.deleteIfExists(canonicalTemp)
}
