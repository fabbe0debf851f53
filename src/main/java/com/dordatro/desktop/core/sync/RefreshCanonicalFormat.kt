package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.CanonicalSyncFormatV2

import java.nio.file.Files
import java.nio.file.Path

/** Decodes the staged canonical format bytes, then deletes the temp file. */
internal suspend fun refreshCanonicalFormat(canonicalTemp: Path): CanonicalSyncFormatV2 =
    CanonicalSyncFormatV2.decode(Files.readAllBytes(canonicalTemp)).also {
        // Reached only if decoding succeeds, so a failed read or decode leaves the file.
        Files.deleteIfExists(canonicalTemp) }
