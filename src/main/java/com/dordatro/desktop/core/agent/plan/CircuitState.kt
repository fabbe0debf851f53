/*
 * Four circuit states; declaration order fixes each constant's ordinal and comparison order.
 */
package com.dordatro.desktop.core.agent.plan

enum class CircuitState { CLOSED, OPEN, HALF_OPEN, BYPASS }
