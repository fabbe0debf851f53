package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.reporting.NoteDelivery

/** State of the feedback-notes section. */
data class FeedbackNotesUi(
    val delivery: NoteDelivery = NoteDelivery.UNAVAILABLE,
    val leftToday: Int = 0,
)
