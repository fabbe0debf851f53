/*
 * Immutable value describing a file by relative path, byte size and modification instant.
 */
package com.dordatro.desktop.core.domain.autosync

import java.time.Instant

data class ScannedFile(
    val relativePath: String,
    val sizeBytes: Long,
    val modifiedAt: Instant,
)
