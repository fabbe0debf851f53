/*
 * Five named bypass reasons; declaration order fixes each constant's ordinal.
 */
package com.dordatro.desktop.core.agent.plan

enum class BypassReason { FIRST_TURN, CHOICE_SELECTION, MODE_OFF, FALLBACK_ONLY, ROUTE_NOT_PLANNED }
