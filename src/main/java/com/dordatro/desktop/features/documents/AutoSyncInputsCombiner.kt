package com.dordatro.desktop.features.documents

import com.dordatro.desktop.core.domain.autosync.TrackedRow
import com.dordatro.desktop.core.domain.ids.DocumentId

/**
 * Bundles the tracked rows and the two auto-sync flags into
 * [DocumentsViewModel.AutoSyncInputs].
 */
internal object AutoSyncInputsCombiner {
    /**
     * Only wraps the arguments in this order. Nothing is filtered or checked, so an empty tracked
     * map passes through as is.
     */
    suspend operator fun invoke(
        tracked: Map<DocumentId, TrackedRow>,
        on: Boolean,
        allowed: Boolean,
    ): DocumentsViewModel.AutoSyncInputs = DocumentsViewModel.AutoSyncInputs(tracked, on, allowed)
}
