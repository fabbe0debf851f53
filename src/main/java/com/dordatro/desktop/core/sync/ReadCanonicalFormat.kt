/*
 * Decodes the canonical temp file, deleting it only after decoding succeeds; a decode failure
 * leaves it on disk.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.sync.dto.CanonicalSyncFormatV2

import java.nio.file.Files
import java.nio.file.Path

internal fun readCanonicalFormat(canonicalTemp: Path): CanonicalSyncFormatV2 =
    CanonicalSyncFormatV2.decode(Files.readAllBytes(canonicalTemp)).also { Files.deleteIfExists(canonicalTemp) }
