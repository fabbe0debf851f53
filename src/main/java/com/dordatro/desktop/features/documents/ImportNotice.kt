package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.ids.DocumentId

/**
 * Per-import outcome the detail pane surfaces: a duplicate, a rejection naming the file and the reason,
 * or, when several files were rejected, one [Summary].
 */
sealed interface ImportNotice {
    /**
     * Every variant must supply this, including Summary, which names no file.
     */
    val displayName: String

    /** The content already exists in the brain as [existingDocumentId]. */
    data class Duplicate(override val displayName: String, val existingDocumentId: DocumentId) : ImportNotice

    /** A single rejected file: names the file and the reason. */
    data class Rejected(override val displayName: String, val error: DocumentError) : ImportNotice

    /** More than one rejected file: the count, and the shared error code or null when the reasons differ. */
    data class Summary(val rejectedCount: Int, val errorCode: String?) : ImportNotice {
        /**
         * A summary covers several files, so it has no name of its own. Its displayName is always
         * empty, and rejectedCount carries the message.
         */
        override val displayName: String get() = ""
    }
}
