package com.dordatro.desktop.core.sync

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** Lowercase hex SHA-256 of the raw staged bytes. */
internal suspend fun stageSnapshotDocumentUnsafeActualHash(
    stagedSource: Path,
): String =
    MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(stagedSource))
        .joinToString("") { "%02x".format(it) }
