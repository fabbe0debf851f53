package com.dordatro.desktop.core.agent.ledger

/** What one obligation asks a run to account for. */
enum class ObligationKind {
    /** An entity the request named. */
    REQUESTED_ENTITY,

    /** An (entity, dimension) cell. */
    MATRIX_CELL,

    OUTLINE_THEME,

    CRITICAL_FACT,

    CONFLICT,

    /** A counted deliverable the request set. */
    COUNT_CONSTRAINT,

    /** One named part of a multi-part deliverable request. */
    REQUESTED_PART,
}
