/*
 * Holds one document's share of an exhaustive search result: its document and brain, the
 * matching-unit count, and the units themselves.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.knowledge.AddressableUnit

public data class ExhaustiveDocumentMatches(
    val documentId: DocumentId,
    val brainId: BrainId,
    /** Total matching units for this document. */
    val matchCount: Int,
    val units: List<AddressableUnit>,
)
