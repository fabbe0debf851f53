/*
 * Same three constants as ScreenBreakGlassReason, in the same order.
 */
package com.dordatro.desktop.core.auth.team

enum class ScreenBreakGlassReasonCode {
    SCREEN_AUTHORITY_UNAVAILABLE,
    LAST_MANAGER_UNAVAILABLE,
    SECURITY_INCIDENT,
}
