/*
 * Statuses an outbox entry can take; the enum defines no codes or transitions.
 */
package com.dordatro.desktop.core.domain.sync

enum class OutboxStatus {
    HELD_LOCAL,
    BLOCKED_DEPENDENCY,
    READY,
    IN_FLIGHT,
    DELIVERED,
    TERMINAL_FAILURE,
    TOO_LARGE_TO_SYNC,
}
