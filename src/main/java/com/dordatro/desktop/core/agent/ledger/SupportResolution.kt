/*
 * Resolving a reference yields either evidence with its span occurrences, or a rejection reason
 * plus that reference.
 */
package com.dordatro.desktop.core.agent.ledger

sealed interface SupportResolution {
    data class Resolved(val item: EvidenceItem, val occurrences: List<SpanOccurrence>) : SupportResolution
    data class Rejected(val reason: SupportRejection, val reference: String) : SupportResolution
}
