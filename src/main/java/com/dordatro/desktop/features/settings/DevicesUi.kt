package com.dordatro.desktop.features.settings

import com.dordatro.desktop.core.billing.AccountDevices

/** The section's state in the UI layer. */
sealed interface DevicesUi {
    /** No account to list. */
    data object Hidden : DevicesUi

    /** First fetch in flight. */
    data object Loading : DevicesUi

    /** The server offers nothing here. */
    data object Unavailable : DevicesUi

    /** The fetched account devices. */
    data class Loaded(val view: AccountDevices) : DevicesUi
}
