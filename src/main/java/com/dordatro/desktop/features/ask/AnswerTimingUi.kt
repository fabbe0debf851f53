package com.dordatro.desktop.features.ask

/** The timing numbers shown under an answer group. */
data class AnswerTimingUi(
    /** Milliseconds from send until the answer became visible. */
    val sendToVisibleMs: Long,
    /** Number of model requests made this turn, when known. */
    val modelRequests: Long? = null,
)
