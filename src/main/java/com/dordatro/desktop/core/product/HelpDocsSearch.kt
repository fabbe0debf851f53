/*
 * Suspending contract for a help-docs search that returns a HelpDocsLookup outcome.
 */
package com.dordatro.desktop.core.product

interface HelpDocsSearch {
    suspend fun search(query: String, limit: Int, clientRunId: String): HelpDocsLookup
}
