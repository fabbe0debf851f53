/*
 * Lists the four results of a pin or unpin call, two of which are refusals.
 */
package com.dordatro.desktop.core.domain.chat

/** The result of a pin or unpin request. */
enum class ChatPinOutcome {
    Pinned,
    Unpinned,
    /** The thread does not cover the brain it was to be pinned on. */
    NotInScope,
    /** The brain already holds its most pins. */
    LimitReached,
}
