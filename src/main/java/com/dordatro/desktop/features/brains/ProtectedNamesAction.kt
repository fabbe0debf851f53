/*
 * Because the interface is sealed, handlers can match every action exhaustively. Draft edits carry
 * their new value, while the actions without a payload are singleton data objects.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.PiiDictionaryEntryId
import com.dordatro.desktop.core.domain.knowledge.PiiCategory

/**
 * User actions on the protected-names list.
 */
sealed interface ProtectedNamesAction {
    data class DraftTermChanged(
        val value: String,
    ) : ProtectedNamesAction

    data class DraftCategoryChanged(
        val category: PiiCategory,
    ) : ProtectedNamesAction

    data object AddClicked : ProtectedNamesAction

    /**
     * Removal targets an entry by its identifier, not by its term.
     */
    data class RemoveClicked(
        val id: PiiDictionaryEntryId,
    ) : ProtectedNamesAction

    data object ErrorDismissed : ProtectedNamesAction
}
