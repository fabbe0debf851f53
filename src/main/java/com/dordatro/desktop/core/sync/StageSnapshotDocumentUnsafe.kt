package com.dordatro.desktop.core.sync

import java.nio.file.Files
import java.nio.file.Path

/** Deletes the canonical temp file if present. */
internal suspend fun stageSnapshotDocumentUnsafe(
    canonicalTemp: Path,
): Boolean =
    Files.deleteIfExists(canonicalTemp)
