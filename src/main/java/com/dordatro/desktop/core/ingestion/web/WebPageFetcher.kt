package com.dordatro.desktop.core.ingestion.web

/**
 * Fetches a URL into a [FetchedPage] for the ingestion pipeline. Failures surface as
 * [com.dordatro.desktop.core.domain.document.DocumentException].
 */
interface WebPageFetcher {
    /**
     * The caller owns the returned temp file and must delete it.
     */
    suspend fun fetch(url: String): FetchedPage
}
