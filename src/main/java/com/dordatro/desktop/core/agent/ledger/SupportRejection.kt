/*
 * Names the reasons a SupportResolution.Rejected gives for a failed reference.
 */
package com.dordatro.desktop.core.agent.ledger

enum class SupportRejection {
    UNKNOWN_LABEL,
    UNKNOWN_HANDLE,
    CROSS_RUN_HANDLE,
    LABEL_MISMATCH,
    TOO_MANY_HANDLES,
}
