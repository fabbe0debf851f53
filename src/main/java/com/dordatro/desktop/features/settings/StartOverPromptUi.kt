package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.AccountDevice

/** State of the "Start over" prompt: the account's devices, whether the user acknowledged them, progress and error. */
data class StartOverPromptUi(
	/** `null` = still listing. */
	val devices: List<AccountDevice>? = null,
	val acknowledged: Boolean = false,
	val inProgress: Boolean = false,
	val error: String? = null,
)
