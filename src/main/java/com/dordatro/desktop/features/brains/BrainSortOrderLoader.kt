package com.dordatro.desktop.features.brains

import com.dordatro.desktop.core.settings.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/** Applies the saved brain sort order, if it names a known order. */
internal suspend fun loadBrainSortOrder(store: SettingsStore, viewModel: BrainViewModel) {
    // Reads one snapshot only; later settings changes are not applied.
    val saved = store.settings.first().brainSortOrder
    // Unrecognised saved names keep the current sort order; matching is exact and case-sensitive.
    val order = BrainSortOrder.entries.firstOrNull { it.name == saved } ?: return
    viewModel.local.update { it.copy(sortOrder = order) }
}
