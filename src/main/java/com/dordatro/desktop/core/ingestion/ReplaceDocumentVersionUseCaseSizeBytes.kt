package com.dordatro.desktop.core.ingestion

import java.nio.file.Files
import java.nio.file.Path

// Null when the file size can't be read.
internal fun fileSizeOf(newFile: Path): Long? = runCatching { Files.size(newFile) }.getOrNull()
