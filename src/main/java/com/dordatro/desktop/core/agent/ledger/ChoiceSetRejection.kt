package com.dordatro.desktop.core.agent.ledger

/** Why a choice set was refused. */
enum class ChoiceSetRejection {
    /**
     * UNKNOWN means this run minted the handle but does not hold it. CROSS_RUN means the handle is
     * not this run's.
     */
    UNKNOWN,
    CROSS_RUN,
    SCOPE_CHANGED,
    REVISION_CHANGED,
}
