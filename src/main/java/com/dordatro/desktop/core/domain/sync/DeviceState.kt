/*
 * Device states, each with a fixed integer code from 1 to 7.
 */
package com.dordatro.desktop.core.domain.sync

enum class DeviceState(val code: Int) {
    PENDING_VERIFICATION(1),
    PENDING_APPROVAL(2),
    KEY_DELIVERY(3),
    ACTIVE(4),
    REVOKING(5),
    REVOKED(6),
    EXPIRED(7);

    companion object {
        /**
         * Returns null for any unknown code, such as 0 or 8.
         */
        fun fromCode(code: Int): DeviceState? = entries.firstOrNull { it.code == code }
    }
}
