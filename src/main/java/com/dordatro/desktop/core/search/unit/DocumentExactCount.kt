/*
 * Gives one document's counts of units, occurrences and unreadable units, tied to one exact
 * version.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

data class DocumentExactCount(
    val documentId: DocumentId,
    val documentVersionId: DocumentVersionId,
    val units: Int,
    val occurrences: Int,
    val unreadableUnits: Int,
)
