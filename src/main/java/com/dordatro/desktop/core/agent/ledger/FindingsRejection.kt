package com.dordatro.desktop.core.agent.ledger

/** Why a findings update may not be accepted. */
enum class FindingsRejection {
    UNKNOWN_LABEL,

    UNKNOWN_UNIT,

    TOO_MANY_FINDINGS,

    FINDINGS_BYTES,

    RUN_STATE_LIMIT,
}
