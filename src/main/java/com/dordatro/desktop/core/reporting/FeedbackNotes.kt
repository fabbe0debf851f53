package com.dordatro.desktop.core.reporting

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The feedback note channel: what becomes of a note and how many notes remain today.
 */
interface FeedbackNotes {
    /** What actually becomes of a note. */
    val delivery: StateFlow<NoteDelivery>

    /** How many notes remain today. */
    val leftToday: StateFlow<Int>

    companion object {
        /** A channel with no delivery and no notes left. */
        val None: FeedbackNotes = object : FeedbackNotes {
            // These flows are never updated, so collectors see only these values.
            override val delivery: StateFlow<NoteDelivery> = MutableStateFlow(NoteDelivery.UNAVAILABLE)
            override val leftToday: StateFlow<Int> = MutableStateFlow(0)
        }

        /**
         * The delivery for the reporting setting: unknown is unavailable, off is off, and on
         * sends only when the build sends, otherwise stays local.
         */
        fun deliveryFor(reportsOn: kotlin.Boolean?, buildSends: kotlin.Boolean): NoteDelivery = when (reportsOn) {
            null -> NoteDelivery.UNAVAILABLE
            false -> NoteDelivery.OFF
            // With reporting on but a build that does not send, the note is kept locally.
            true -> if (buildSends) NoteDelivery.SENDS else NoteDelivery.LOCAL_ONLY
        }
    }
}
