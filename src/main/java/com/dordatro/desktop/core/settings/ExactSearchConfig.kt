/*
 * Serializable caps on units, documents and units per document, with defaults.
 */
package com.dordatro.desktop.core.settings

import kotlinx.serialization.Serializable

@Serializable
data class ExactSearchConfig(
    val maxUnits: Int = 24,
    val maxDocuments: Int = 50,
    val maxUnitsPerDocument: Int = 6,
)
