package com.dordatro.desktop.core.search

/** Why a search ended without results. */
enum class NoResultsReason {
    /** The query was blank, so nothing was retrieved. */
    EMPTY_QUERY,

    /** Retrieval found no candidate chunk. */
    NO_MATCHING_CHUNKS,

    /** Candidates were found, but hit selection removed every one of them. */
    ALL_MATCHES_REMOVED_BY_SELECTION,
}
