/*
 * Builds a FeedbackNotesUi by passing a note delivery and a count straight through.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.reporting.NoteDelivery

private object FeedbackNotesUiFactory {
    operator fun invoke(
        delivery: NoteDelivery,
        count: Int,
    ): FeedbackNotesUi = FeedbackNotesUi(delivery, count)
}
