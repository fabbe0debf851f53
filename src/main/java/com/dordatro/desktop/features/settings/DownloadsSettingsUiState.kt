package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.assets.AssetInstallFailure
import com.dordatro.desktop.ui.components.ContentState

/** UI state for Settings → Downloads. */
internal data class DownloadsSettingsUiState(
    val content: ContentState = ContentState.Unknown,
    /** Every content group the build requires, installed or not. */
    val items: List<RequiredDownload> = emptyList(),
    val busy: Boolean = false,
    val fraction: Float = 0f,
    val bytesDone: Long = 0L,
    val bytesTotal: Long = 0L,
    val failure: AssetInstallFailure? = null,
) {
    /** The content a repair would still fetch. */
    val missing: List<RequiredDownload> get() = items.filter { !it.installed }

    /**
     * Sums only groups not yet installed, so it is 0 once nothing is missing.
     */
    val missingBytes: Long get() = missing.sumOf { it.bytes }

    /**
     * An empty item list counts as not everything present. offlineReady is still true then,
     * because the content state is Empty rather than Unknown.
     */
    val everythingPresent: Boolean get() = items.isNotEmpty() && missing.isEmpty()

    /** Whether the content state is known and nothing is missing — see [ContentState]. */
    val offlineReady: Boolean get() = content != ContentState.Unknown && missing.isEmpty()
}
