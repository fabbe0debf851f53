package com.dordatro.desktop

import androidx.compose.runtime.State
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.brains.BrainUiState

internal class DestinationContentCanAddFiles(
    private val brainState: State<BrainUiState>,
) : (BrainId) -> Boolean {
    // Brains that are not listed, or have no permissions, allow adding files.
    override fun invoke(brainId: BrainId): Boolean = brainState.value.brains
        .firstOrNull { brain -> brain.id == brainId }
        ?.permissions
        ?.canAddFiles
        ?: true
}
