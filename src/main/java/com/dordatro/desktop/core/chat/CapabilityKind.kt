/*
 * Eight capability kinds; their declaration order sets each constant's ordinal.
 */
package com.dordatro.desktop.core.chat

enum class CapabilityKind { LIST, SEARCH, INSPECT, READ, EXPAND, PLAN, HELP, OTHER }
