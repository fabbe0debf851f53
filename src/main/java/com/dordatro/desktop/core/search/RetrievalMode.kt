/*
 * Enumerates three retrieval modes as plain constants carrying no data.
 */
package com.dordatro.desktop.core.search

enum class RetrievalMode {
    HYBRID,
    BM25_ONLY,
    SEMANTIC_ONLY,
}
