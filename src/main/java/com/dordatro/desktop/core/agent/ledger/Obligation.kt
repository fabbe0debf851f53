package com.dordatro.desktop.core.agent.ledger

/**
 * One obligation. [dimension] is only set for kinds that need one, such as
 * [ObligationKind.MATRIX_CELL].
 */
data class Obligation(
    val id: String,
    val kind: ObligationKind,
    val subject: String,
    val dimension: String? = null,
    val conditional: Boolean = false,
    val disposition: Disposition = Disposition.PENDING,
    /** Labels supporting the obligation. */
    val supports: List<String> = emptyList(),
    /** Why the obligation was disposed. */
    val reason: String? = null,
)
