package com.dordatro.desktop.core.agent.finalize

/**
 * Why a decoded verification payload was rejected.
 */
enum class VerificationPayloadRejection {
    /** Batch larger than the per-batch cap. Rejected, never truncated. */
    TOO_MANY_ITEMS,

    /** The same item id appears twice in one batch. */
    DUPLICATE_ITEM,
}
