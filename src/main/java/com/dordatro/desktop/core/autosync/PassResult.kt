package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.PassSummary

/**
 * The outcome of one pass: its [summary], the [nextCursor] to resume from, and whether the pass
 * [stoppedAtDeadline].
 */
data class PassResult(
    val summary: PassSummary,
    val nextCursor: String?,
    val stoppedAtDeadline: Boolean,
)
