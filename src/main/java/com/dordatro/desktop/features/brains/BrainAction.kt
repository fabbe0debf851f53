/*
 * Lists every user intent the brains screen can raise; because the interface is sealed, a when
 * over BrainAction can cover all cases without an else branch.
 */
package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.BrainId

/** User intents for the brains screen. */
sealed interface BrainAction {
    data object NewBrainClicked : BrainAction
    data object DialogDismissed : BrainAction
    /**
     * The name is carried exactly as entered; nothing here rejects empty or duplicate names.
     */
    data class CreateConfirmed(val name: String) : BrainAction

    data class BrainOpened(val id: BrainId) : BrainAction
    /**
     * Only the id is carried here; the new name comes with RenameConfirmed.
     */
    data class RenameClicked(val id: BrainId) : BrainAction
    data class RenameConfirmed(val id: BrainId, val name: String) : BrainAction
    data class SetPinned(val id: BrainId, val pinned: Boolean) : BrainAction
    data class DeleteClicked(val id: BrainId) : BrainAction
    data class DeleteConfirmed(val id: BrainId) : BrainAction
    data object ErrorDismissed : BrainAction
    data class SortOrderChosen(val order: BrainSortOrder) : BrainAction
}
