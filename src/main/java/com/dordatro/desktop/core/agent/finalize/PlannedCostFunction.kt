package com.dordatro.desktop.core.agent.finalize

/**
 * Exposes [VerificationPackage.cost], bound to [receiver], as a
 * `(VerificationItem) -> ItemCost` function.
 */
internal class PlannedCostFunction(
    private val receiver: VerificationPackage,
) : (VerificationItem) -> ItemCost {
    /**
     * Every call is answered by the receiver fixed at construction.
     */
    override fun invoke(item: VerificationItem): ItemCost = receiver.cost(item)
}
