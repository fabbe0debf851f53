package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.FolderStatus
import com.dordatro.desktop.core.domain.autosync.ScannedFile

/**
 * Result of one folder crawl: the listed files with their skip counts, or a status saying why the
 * folder could not be crawled.
 */
internal sealed interface ScanOutcome {
    /**
     * A successful crawl. [placeholdersSkipped] counts placeholder files that were present in
     * the folder but not listed in [files]. [savedAnswersSkipped] counts saved-answer files that
     * were likewise left out of [files].
     */
    data class Listed(
        val files: List<ScannedFile>,
        val placeholdersSkipped: Int,
        val savedAnswersSkipped: Int = 0,
    ) : ScanOutcome

    /** The folder could not be crawled; [status] tells why. */
    data class Unavailable(val status: FolderStatus) : ScanOutcome
}
