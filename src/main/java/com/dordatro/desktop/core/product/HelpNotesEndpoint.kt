package com.dordatro.desktop.core.product

/**
 * The help-notes download seam.
 */
interface HelpNotesEndpoint {
    /** Perform one attempt; a failure is reported as a [HelpNotesDownload.Failed] code. */
    suspend fun download(): HelpNotesDownload

    /**
     * Failed.code is matched against these strings, so changing a value breaks comparisons with
     * the old one.
     */
    companion object {
        const val OFFLINE = "OFFLINE"
        const val SERVER_UNAVAILABLE = "SERVER_UNAVAILABLE"
        const val REJECTED = "REJECTED"
        const val TOO_LARGE = "TOO_LARGE"
    }
}
