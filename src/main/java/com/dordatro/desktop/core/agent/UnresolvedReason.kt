package com.dordatro.desktop.core.agent

import kotlinx.serialization.Serializable

/**
 * Why a selection could not be resolved to a single choice.
 */
@Serializable
enum class UnresolvedReason {
    /**
     * Serialized by constant name, so renaming an entry breaks values already stored.
     */
    AMBIGUOUS,
    NO_REFERENT,
    STALE_CHOICE_SET,
    CONTEXT_TOO_LARGE,
    OMITTED_FRAGMENT,
    UNKNOWN_SOURCE_NAME,
}
