/*
 * Membership states parsed from server strings by exact enum name; null or any unknown value
 * yields PRE_PROVISIONING.
 */
package com.dordatro.desktop.core.domain.team

enum class MembershipEffectiveState {
    PRE_PROVISIONING,
    JOINING,
    ACTIVE,
    SUSPENDED,
    IDENTITY_INACTIVE,
    REMOVED;

    companion object {
        fun fromWire(value: String?): MembershipEffectiveState =
            entries.firstOrNull { it.name == value } ?: PRE_PROVISIONING
    }
}
