/*
 * Records a failed item's verdict and reasons; the item type defaults to UNIT.
 */
package com.dordatro.desktop.core.agent.finalize

data class ItemFailure(
    val itemId: String,
    val verdict: VerificationVerdict,
    val reasons: Set<VerificationReason>,
    val itemType: String = UNIT_TYPE,
) {
    companion object {
        const val UNIT_TYPE = "UNIT"
    }
}
