package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.domain.ids.BrainId

/** Which create/rename/delete dialog, if any, is currently shown. */
sealed interface BrainDialogState {
    data object Create : BrainDialogState

    /**
     * Keeps the name shown before the rename alongside the id it applies to.
     */
    data class Rename(val id: BrainId, val currentName: String) : BrainDialogState

    /**
     * Confirmation before deleting a brain. [documents] is null when the document count isn't known.
     */
    data class ConfirmDelete(val id: BrainId, val name: String, val documents: Int? = null) : BrainDialogState
}
