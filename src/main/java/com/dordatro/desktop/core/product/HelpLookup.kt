package com.dordatro.desktop.core.product

/**
 * A [HelpLookup] is either FOUND hits in a (possibly fallback) locale or UNAVAILABLE with a
 * reason.
 */
sealed interface HelpLookup {
    data class Found(
        val topics: List<HelpHit>,
        /** The locale the hits actually came from. */
        val locale: String,
        /** True when the exact locale was missing and the base-locale corpus was searched. */
        val fellBackToBaseLocale: Boolean,
    ) : HelpLookup
    /**
     * Reason is free text, unlike the fixed codes carried by HelpNotesDownload.Failed.
     */
    data class Unavailable(val reason: String) : HelpLookup
}
