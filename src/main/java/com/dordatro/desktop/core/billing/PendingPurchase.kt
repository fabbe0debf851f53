/*
 * Ties a purchase intent id to its plan code and current PurchaseState.
 */
package com.dordatro.desktop.core.billing

data class PendingPurchase(
    val intentId: String,
    val planCode: String,
    val state: PurchaseState,
)
