/*
 * Pairs a string id with a Long sequence, and equality and hashing use both fields.
 */
package com.dordatro.desktop.database.workspace

data class SelectMatchedUnitsForVersion(
    val id: String,
    val sequence: Long,
)
