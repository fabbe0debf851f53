package com.dordatro.desktop.core.agent

/**
 * The mutually exclusive run modes, as decided by [RequestModeClassifier].
 *
 * - [FOCUSED]: the default mode.
 * - [DEEP_SOURCE]: the Deep Source mode.
 * - [POTENTIAL_DEEP]: there are plausible multi-source cues, but the run is not Deep Source.
 */
enum class RequestMode {
    FOCUSED,
    DEEP_SOURCE,
    /**
     * POTENTIAL_DEEP still runs the STANDARD profile, and it does not allow seed evidence.
     */
    POTENTIAL_DEEP,
    ;

    /** The execution profile this mode runs as. Pure mapping; everything but DEEP_SOURCE runs STANDARD. */
    val profile: RunProfileKind
        get() = if (this == DEEP_SOURCE) RunProfileKind.DEEP_SOURCE else RunProfileKind.STANDARD

    /** Whether this run may seed evidence. Only FOCUSED passes. */
    val allowsSeedEvidence: Boolean
        get() = this == FOCUSED
}
