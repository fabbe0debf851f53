/*
 * Holds the outcome of partitioning for verification: either a VerificationPlan, or a
 * PartitionRejection reason with optional detail text.
 */
package com.dordatro.desktop.core.agent.finalize

sealed interface PartitionResult {
    data class Planned(val plan: VerificationPlan) : PartitionResult
    data class Rejected(val reason: PartitionRejection, val detail: String? = null) : PartitionResult
}
