package com.dordatro.desktop.core.agent.finalize

/** A deterministic reason to reject one complete `Finish` payload. */
enum class FinishPayloadRejection {
    /** [FinishPayload.answerMarkdown] exceeds the answer allowance of the run profile. */
    ANSWER_TOO_LARGE,

    /**
     * A clarification-choice handle is meaningful only on a proposed
     * `NEEDS_INPUT` branch.
     */
    CHOICE_SET_STATUS_MISMATCH,
}
