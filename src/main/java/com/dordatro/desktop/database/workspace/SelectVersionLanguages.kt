/*
 * Pairs a string id with a language string, one value per row.
 */
package com.dordatro.desktop.database.workspace

data class SelectVersionLanguages(
    val id: String,
    val language: String,
)
