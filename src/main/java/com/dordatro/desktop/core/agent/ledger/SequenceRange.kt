/*
 * Pairs a first and last sequence number with one coverage state.
 */
package com.dordatro.desktop.core.agent.ledger

data class SequenceRange(
    val first: Int,
    val last: Int,
    val state: CoverageState,
)
