package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.CanonicalSyncFormatV2

import java.nio.file.Files
import java.nio.file.Path

/** Decodes the staged canonical format bytes. */
internal suspend fun stageSnapshotDocumentUnsafeFormat(canonicalTemp: Path): CanonicalSyncFormatV2 =
    CanonicalSyncFormatV2.decode(Files.readAllBytes(canonicalTemp))
