package com.dordatro.desktop.core.platform

/** Outcome of a reveal attempt, so the recoverable failures surface as feedback rather than nothing. */
enum class RevealOutcome {
    /**
     * The only success value; each of the other three leaves nothing revealed and calls for its
     * own feedback.
     */
    REVEALED,
    /** The file is gone; nothing revealed. */
    MISSING,
    /** No file manager / the platform refused; a normal, recoverable failure. */
    FAILED,
    /** Nothing on this computer to reveal; reveal doesn't apply. */
    NOT_ON_THIS_COMPUTER,
}
