/*
 * A set of preferred documents and the score boost their chunks receive.
 */
package com.dordatro.desktop.core.search

import com.dordatro.desktop.core.domain.ids.DocumentId

data class DocumentPreference(
    val documents: Set<DocumentId>,
    val boost: Double,
)
