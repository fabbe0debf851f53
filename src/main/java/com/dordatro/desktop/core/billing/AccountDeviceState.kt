/*
 * The possible states of an account device, including an UNKNOWN value.
 */
package com.dordatro.desktop.core.billing

enum class AccountDeviceState {
    AI_ONLY,
    SYNCING,
    JOINING_SYNC,
    UNKNOWN,
}
