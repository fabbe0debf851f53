/*
 * Closed set of lookup outcomes: Found carries the matched chunks, Unavailable carries only a
 * code, and the other three carry nothing.
 */
package com.dordatro.desktop.core.product

sealed interface HelpDocsLookup {
    data class Found(val chunks: List<HelpDocsChunk>) : HelpDocsLookup
    
    data object Disabled : HelpDocsLookup
    
    data object SignedOut : HelpDocsLookup
    
    data object Limit : HelpDocsLookup
    
    data class Unavailable(val code: String) : HelpDocsLookup
}
