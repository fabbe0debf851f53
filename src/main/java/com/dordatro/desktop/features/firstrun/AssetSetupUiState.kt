package com.dordatro.desktop.features.firstrun

import com.dordatro.desktop.ui.components.ContentState

/** Everything the screen renders, in one immutable value. */
data class AssetSetupUiState(
    val phase: AssetSetupPhase = AssetSetupPhase.Checking,
    val items: List<AssetSetupItem> = emptyList(),
    val content: ContentState = ContentState.Unknown,
    val confirmQuit: Boolean = false,
)
