/*
 * Three break-glass reasons, named the same as ScreenBreakGlassReasonCode's constants.
 */
package com.dordatro.desktop.core.auth.team

enum class ScreenBreakGlassReason {
    SCREEN_AUTHORITY_UNAVAILABLE,
    LAST_MANAGER_UNAVAILABLE,
    SECURITY_INCIDENT,
}
