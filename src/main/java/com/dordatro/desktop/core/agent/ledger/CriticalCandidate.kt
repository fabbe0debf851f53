/*
 * Pairs one sequence number with a set of critical features.
 */
package com.dordatro.desktop.core.agent.ledger

data class CriticalCandidate(val sequence: Int, val features: Set<CriticalFeature>)
