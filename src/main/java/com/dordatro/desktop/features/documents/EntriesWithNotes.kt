package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.data.document.DocumentListEntry
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/** Passes the entries through unchanged; the version id is ignored. */
internal object EntriesWithNotes {
    /**
     * Returns the same list instance rather than a copy. A null id behaves like any other.
     */
    suspend operator fun invoke(
        entries: List<DocumentListEntry>,
        id: DocumentVersionId?,
    ): List<DocumentListEntry> = entries
}
