/*
 * Immutable value pairing a thread_id with a non-null Long cited_sources count.
 */
package com.dordatro.desktop.database.workspace

data class SelectCitedSourceCountsByThread(
    val thread_id: String,
    val cited_sources: Long,
)
