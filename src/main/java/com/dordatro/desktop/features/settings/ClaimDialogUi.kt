package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.AccountDevice

/**
 * UI state for the device claim dialog. When [targets] is empty there is
 * nothing to choose, so the dialog can be confirmed without a selection.
 */
internal data class ClaimDialogUi(
    val targets: List<AccountDevice>,
    val selectedId: String?,
    val lostOrStolen: Boolean = false,
    val deviceName: String,
    val inProgress: Boolean = false,
) {
    /**
     * E.g. no targets, a non-blank name and not in progress gives true even with selectedId null.
     */
    val canConfirm: Boolean
        get() = !inProgress && deviceName.isNotBlank() &&
            (targets.isEmpty() || selectedId != null)
}
