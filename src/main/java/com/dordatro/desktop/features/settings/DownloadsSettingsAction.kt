package com.dordatro.desktop.features.settings

/** Actions of the downloads settings panel. */
sealed interface DownloadsSettingsAction {
    /** Re-read the required downloads. */
    data object Refresh : DownloadsSettingsAction

    /** Download every required asset. */
    data object DownloadAll : DownloadsSettingsAction

    /** Download one asset. */
    data class DownloadOne(val id: String) : DownloadsSettingsAction
}
