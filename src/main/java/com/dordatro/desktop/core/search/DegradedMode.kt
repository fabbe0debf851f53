package com.dordatro.desktop.core.search

/** Which retrieval path, if any, did not run for a search. */
enum class DegradedMode {
    /** Both retrieval paths ran. */
    NONE,

    /** Semantic retrieval didn't run for this query. */
    SEMANTIC_UNAVAILABLE,

    /** Lexical retrieval didn't run for this query. */
    LEXICAL_UNAVAILABLE,
}
