/*
 * Immutable value pairing a relative path and a hash string with a deletion instant.
 */
package com.dordatro.desktop.core.domain.autosync

import java.time.Instant

data class IgnoredPath(
    val relativePath: String,
    val sha256: String,
    val deletedAt: Instant,
)
