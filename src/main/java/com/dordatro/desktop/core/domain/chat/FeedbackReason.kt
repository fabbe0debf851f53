package com.dordatro.desktop.core.domain.chat

/**
 * Why an answer missed.
 */
enum class FeedbackReason {
    /** An answer, but a wrong or incomplete one. */
    WRONG_OR_INCOMPLETE,

    /** "Couldn't find it." */
    NOT_FOUND,

    /** The answer was too slow to arrive. */
    TOO_SLOW,

    /**
     * A catch-all for a miss that fits none of the reasons above.
     */
    OTHER,
}
