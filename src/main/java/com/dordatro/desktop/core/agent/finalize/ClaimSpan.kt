package com.dordatro.desktop.core.agent.finalize

/** A claim id and the answer range its span covers. */
data class ClaimSpan(val claimId: String, val range: AnswerRange)
