package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.assets.AssetInstallState

import kotlinx.coroutines.flow.StateFlow

/**
 * What the downloads panel may do: read the required downloads, ask for
 * files, and watch their install state.
 */
interface DownloadsSettingsPorts {
    /** Every required download. */
    suspend fun required(): List<RequiredDownload>

    /** Ask for the assets with the given [ids] to be downloaded. */
    suspend fun download(ids: List<String>): Boolean

    /** The current install state. */
    val installState: StateFlow<AssetInstallState>
}
