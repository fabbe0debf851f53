/*
 * Invitation lifecycle states, where isLive is true only for PROVISIONING and INVITED, and
 * fromWire translates server strings.
 */
package com.dordatro.desktop.core.domain.team

enum class InvitationStatus {
    PROVISIONING,
    INVITED,
    ACCEPTED,
    REVOKED,
    EXPIRED,
    FAILED;

    val isLive: Boolean get() = this == PROVISIONING || this == INVITED

    companion object {
        /**
         * Wire names differ from enum names: "PENDING" becomes PROVISIONING and "PROVIDER_PENDING"
         * becomes INVITED. Null or unknown values also become PROVISIONING, so they count as live.
         */
        fun fromWire(value: String?): InvitationStatus = when (value) {
            "PENDING" -> PROVISIONING
            "PROVIDER_PENDING" -> INVITED
            "ACCEPTED" -> ACCEPTED
            "REVOKED" -> REVOKED
            "EXPIRED" -> EXPIRED
            "FAILED" -> FAILED
            else -> PROVISIONING
        }
    }
}
