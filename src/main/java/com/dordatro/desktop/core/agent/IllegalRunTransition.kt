package com.dordatro.desktop.core.agent

/**
 * An edge the run state machine does not have, from [from] to [to].
 */
class IllegalRunTransition(
    val from: RunState,
    val to: RunState,
    detail: String,
) : IllegalStateException("$from -> $to: $detail")
