package com.dordatro.desktop.features.firstrun

import com.dordatro.desktop.core.assets.AssetPurpose

/**
 * A model the library needs, with its size and whether it is installed.
 */
data class RequiredAsset(
    val purpose: AssetPurpose,
    /** The byte total of the asset. */
    val bytes: Long,
    /** Already on disk. */
    val installed: Boolean,
)
