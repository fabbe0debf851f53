package com.dordatro.desktop.core.reporting

/**
 * How the user's own note on a report is handled.
 */
enum class NoteDelivery {
    /**
     * UNAVAILABLE and OFF are the states where takesNotes is false.
     */
    UNAVAILABLE,

    OFF,

    SENDS,

    LOCAL_ONLY,
    ;

    /** Whether a note can reach anyone in this state. */
    val takesNotes: Boolean get() = this == SENDS || this == LOCAL_ONLY
}
