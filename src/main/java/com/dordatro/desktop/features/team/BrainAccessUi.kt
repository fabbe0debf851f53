package com.dordatro.desktop.features.team

/**
 * UI state for Brain access: loading, loaded, failed.
 */
sealed interface BrainAccessUi {
    /** Access rows not available yet. */
    data object Loading : BrainAccessUi

    /**
     * An empty rows list is still Loaded, not Loading.
     */
    data class Loaded(val rows: List<BrainAccessRowUi>) : BrainAccessUi

    data class Failed(val message: String) : BrainAccessUi
}
