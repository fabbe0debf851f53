/*
 * Sums exact-match totals and keeps each document's counts.
 */
package com.dordatro.desktop.core.search.unit

data class ExactCount(
    val occurrences: Int,
    val units: Int,
    val unreadableUnits: Int,
    val documents: List<DocumentExactCount>,
) {
    /**
     * Documents with zero matched units are left out of this count.
     */
    val matchedDocuments: Int get() = documents.count { it.units > 0 }
}
