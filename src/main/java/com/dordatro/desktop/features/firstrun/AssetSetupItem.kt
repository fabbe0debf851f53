package com.dordatro.desktop.features.firstrun

import com.dordatro.desktop.core.assets.AssetPurpose

/** One asset as the list shows it. */
data class AssetSetupItem(
    val purpose: AssetPurpose,
    val bytes: Long,
    val state: AssetItemState,
    val fraction: Float? = null,
)
