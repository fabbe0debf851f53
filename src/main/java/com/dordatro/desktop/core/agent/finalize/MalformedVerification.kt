/*
 * Declares seven fixed, ordered constants that carry no data or behavior.
 */
package com.dordatro.desktop.core.agent.finalize

enum class MalformedVerification {
    NO_CALL,
    SEVERAL_CALLS,
    WRONG_TOOL,
    ARGUMENTS_INVALID,
    PAYLOAD_INVALID,
    BATCH_ID_MISMATCH,
    ITEM_SET_MISMATCH,
}
