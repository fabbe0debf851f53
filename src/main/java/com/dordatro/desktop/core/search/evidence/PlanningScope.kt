package com.dordatro.desktop.core.search.evidence

import com.dordatro.desktop.core.domain.chat.BrainScope
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.search.DocumentPreference
import com.dordatro.desktop.core.search.intent.ScopedDocument

/**
 * A scope snapshot for planning: the brain scope, its documents, and optionally a further
 * restriction to a set of documents (`restrictTo`) and a document preference.
 */
class PlanningScope(
    val scope: BrainScope,
    val documents: List<ScopedDocument>,
    /** display names of the brains */
    val brainNames: Map<BrainId, String>,
    val restrictTo: Set<DocumentId>? = null,
    val preference: DocumentPreference? = null,
) {
    /**
     * associateBy keeps the last document for a repeated id, so byId can hold fewer entries than
     * documents when ids repeat.
     */
    val byId: Map<DocumentId, ScopedDocument> = documents.associateBy(ScopedDocument::documentId)
}
