/*
 * Pairs a query string with a RetrievalDirective as one immutable value.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.chat.RetrievalDirective

data class DirectedQuery(
    val query: String,
    val directive: RetrievalDirective,
)
