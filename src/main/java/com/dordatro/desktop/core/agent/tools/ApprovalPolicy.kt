/*
 * Declares four approval policy constants, plain values with no fields or methods.
 */
package com.dordatro.desktop.core.agent.tools

enum class ApprovalPolicy {
    NONE,
    CONFIRM_UNLESS_EXPLICIT,
    ALWAYS_CONFIRM_IDEMPOTENT,
    ALWAYS_CONFIRM_WITH_RECOVERY,
}
