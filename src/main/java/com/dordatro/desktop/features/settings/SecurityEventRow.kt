package com.dordatro.desktop.features.settings

/** One line in the "Security events" list. */
data class SecurityEventRow(
	val seq: Long,
	val label: String,
	val deviceName: String?,
	val timeText: String,
)
