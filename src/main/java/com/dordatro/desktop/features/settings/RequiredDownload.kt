package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.assets.AssetPurpose

/** One asset download listed in the sync settings, with its size in bytes and whether it is installed. */
data class RequiredDownload(
	val id: String,
	val purpose: AssetPurpose,
	val bytes: Long,
	val installed: Boolean,
)
