package com.dordatro.desktop.core.domain.document

/**
 * Selects a document's effective date from ranked [DocumentDate] candidates.
 * Pure, with no clock and no I/O, so the same inputs always pick the same date.
 *
 * Precedence (first match wins):
 *  1. a user-set date, always authoritative — [userDate];
 *  2. document-internal [DateSource.CONTENT_HEADER] at [DateConfidence.HIGH];
 *  3. [DateSource.CONTENT_HEADER] at [DateConfidence.MEDIUM];
 *  4. [DateSource.FILENAME];
 *  5. [DateSource.FOLDER_PATH];
 *  6. file metadata of kind [DateKind.FILE_CREATED];
 *  7. file metadata of kind [DateKind.FILE_MODIFIED];
 *  8. [DateSource.ORIGINAL_FILE_MTIME], applied only when no stronger signal exists.
 *
 * Candidates at [DateConfidence.LOW] and candidates from [DateSource.USER] are filtered
 * out before ranking. If no step matches, null is returned.
 */
object DocumentDateSelector {

    fun select(userDate: DocumentDate?, candidates: List<DocumentDate>): DocumentDate? {
        // A user date is returned as is, bypassing the LOW-confidence filter.
        if (userDate != null) return userDate

        // USER-source candidates are dropped, so a user date counts only when passed as userDate.
        val usable = candidates.filter { it.confidence != DateConfidence.LOW && it.source != DateSource.USER }
        for (step in ORDER) {
            // Within a step, the earliest matching candidate in list order wins; later ties are
            // ignored.
            val winner = usable.firstOrNull(step)
            if (winner != null) return winner
        }
        return null
    }

    /**
     * Entry order is the precedence; reordering changes which candidate wins.
     */
    private val ORDER: List<(DocumentDate) -> Boolean> = listOf(
        { it.source == DateSource.CONTENT_HEADER && it.confidence == DateConfidence.HIGH },
        { it.source == DateSource.CONTENT_HEADER && it.confidence == DateConfidence.MEDIUM },
        { it.source == DateSource.FILENAME },
        { it.source == DateSource.FOLDER_PATH },
        { it.source.isFileMetadata && it.kind == DateKind.FILE_CREATED },
        { it.source.isFileMetadata && it.kind == DateKind.FILE_MODIFIED },
        { it.source == DateSource.ORIGINAL_FILE_MTIME },
    )
}
