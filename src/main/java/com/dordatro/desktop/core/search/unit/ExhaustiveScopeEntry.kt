/*
 * Pins one exact document version, with its document and brain, for an exhaustive walk;
 * ExhaustiveScope rejects repeated versions.
 */
package com.dordatro.desktop.core.search.unit

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

public data class ExhaustiveScopeEntry(
    val brainId: BrainId,
    val documentId: DocumentId,
    val documentVersionId: DocumentVersionId,
)
