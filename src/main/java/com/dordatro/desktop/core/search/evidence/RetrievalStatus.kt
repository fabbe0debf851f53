package com.dordatro.desktop.core.search.evidence

/**
 * Every value needs a branch in RetrievalStatusAnswers.sentence, whose when has no else.
 */
enum class RetrievalStatus {
    /** Passages were found. */
    OK,

    /** No matching indexed occurrence was found. */
    NO_INDEXED_MATCH,

    /** The source location could not be read. */
    UNIT_UNREADABLE,

    /** Document name resolved to multiple candidates. */
    NOT_UNIQUELY_IDENTIFIED,

    /** Document exists but current access scope excludes it. */
    NOT_AVAILABLE_UNDER_ACCESS,
}
