package com.dordatro.desktop.features.settings

/** The "Support" section: where a user gets help, this build's version line, and log availability. */
data class SupportInfo(
	val email: String,
	val helpUrl: String,
	val versionLine: String,
	val logAvailable: Boolean,
	val onWindows: Boolean = false,
)
