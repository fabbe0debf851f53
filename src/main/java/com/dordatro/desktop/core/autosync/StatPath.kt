/*
 * Reads a path's size and last-modified time into a Stat.
 */
package com.dordatro.desktop.core.autosync

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.time.Instant

/**
 * Any failure reading attributes, such as a missing file, yields null; the time keeps millisecond
 * precision.
 */
internal fun statPath(path: Path): RunAutoSyncPass.Stat? =
    runCatching { Files.readAttributes(path, BasicFileAttributes::class.java) }.getOrNull()
        ?.let { RunAutoSyncPass.Stat(it.size(), Instant.ofEpochMilli(it.lastModifiedTime().toMillis())) }
