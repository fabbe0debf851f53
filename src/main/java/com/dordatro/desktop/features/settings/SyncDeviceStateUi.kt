package com.dordatro.desktop.features.settings

/** This device's sync enrollment state, as the Settings sync dialog reports it. */
enum class SyncDeviceStateUi {
	/**
	 * Declaration order sets ordinal and compareTo, so reordering changes both.
	 */
	AwaitingVerification,
	AwaitingApproval,
	ReceivingKeys,
	Syncing,
	Revoking,
	Revoked,
	Expired,
	AiOnly,
	Unrecognised,
}
