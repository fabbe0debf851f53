/*
 * Immutable screen state for a list of protected names, with a draft term and category and flags
 * for a running operation and its failure.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.knowledge.PiiCategory

data class ProtectedNamesUiState(
    val names: List<ProtectedNameItem> = emptyList(),
    val draftTerm: String = "",
    val draftCategory: PiiCategory = PiiCategory.PERSON,
    val inProgress: Boolean = false,
    val operationError: Boolean = false
) {
    /**
     * Adding needs a draft with some non-whitespace character and no running operation, so a draft
     * of only spaces is refused.
     */
    val canAdd: Boolean get() = draftTerm.isNotBlank() && !inProgress
}
