package com.dordatro.desktop.core.ingestion

import java.nio.file.Path

/** One expanded entry: the user's original [folder] and the importable files inside it. */
data class FolderContents(
    val folder: Path,
    val files: List<Path>,
    val refusal: FolderRefusal?,
)
