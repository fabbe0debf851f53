/*
 * Immutable value tying a purchase intent and plan to its state and handoff URL.
 */
package com.dordatro.desktop.core.billing

data class StartedPurchase(
    val intentId: String,
    val planCode: String,
    val state: PurchaseState,
    val handoffUrl: String,
)
