package com.dordatro.desktop.core.agent.ledger

/** Why a resolution authority check refused. */
enum class AuthorityRejection {
    UNKNOWN,
    CROSS_RUN,
    STALE_EPOCH,
    OUT_OF_SCOPE,
    REVISION_CHANGED,
    WRONG_KIND,
}
