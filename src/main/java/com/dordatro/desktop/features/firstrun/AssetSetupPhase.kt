package com.dordatro.desktop.features.firstrun

import com.dordatro.desktop.core.assets.AssetInstallFailure
import com.dordatro.desktop.core.assets.AssetPurpose

/** What the screen is showing. */
sealed interface AssetSetupPhase {
    /** Still finding out what to install. */
    data object Checking : AssetSetupPhase

    /** Installing. [purpose] says which asset `fraction` refers to. */
    data class Downloading(
        val fraction: Float,
        val bytesDone: Long,
        val bytesTotal: Long,
        val purpose: AssetPurpose,
    ) : AssetSetupPhase

    /**
     * When retrying is true, another attempt follows. The byte counts keep the progress reached
     * before the failure.
     */
    data class Failed(
        val reason: AssetInstallFailure,
        val retrying: Boolean,
        val bytesDone: Long,
        val bytesTotal: Long,
        /** What the failure was, carried to the screen. */
        val detail: String? = null,
    ) : AssetSetupPhase

    /**
     * Install finished; nothing left to show.
     */
    data object Done : AssetSetupPhase
}
