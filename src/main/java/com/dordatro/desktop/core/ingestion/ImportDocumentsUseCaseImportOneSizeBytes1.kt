package com.dordatro.desktop.core.ingestion

import java.nio.file.Files
import java.nio.file.Path

/** The source file's byte size, or null if unreadable. */
private fun sizeBytes(source: Path): Long? = runCatching { Files.size(source) }.getOrNull()
