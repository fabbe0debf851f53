/*
 * Pairs a string id with its creation time, held as an Instant.
 */
package com.dordatro.desktop.database.workspace

import java.time.Instant

data class SelectVersionImportTimes(
    val id: String,
    val created_at: Instant,
)
