/*
 * Four error categories that TeamLifecycleException carries as its code.
 */
package com.dordatro.desktop.core.domain.team

enum class TeamLifecycleErrorCode {
    NETWORK_UNAVAILABLE,
    REAUTHENTICATION_REQUIRED,
    RESPONSE_INVALID,
    CONFLICT
}
