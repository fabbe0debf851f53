package com.dordatro.desktop.core.agent

import kotlinx.serialization.Serializable

/**
 * A phrase that named an earlier result without naming the entity itself, left unresolved.
 *
 * @property phrase The words as the question put them.
 * @property reason Why resolution stopped rather than picked a candidate.
 * @property candidates The plausible referents; empty when there were none.
 * @property material Whether the answer depends on this reference.
 */
@Serializable
data class UnresolvedReference(
    val phrase: String,
    val reason: UnresolvedReason,
    val candidates: List<String> = emptyList(),
    val material: Boolean = true,
)
