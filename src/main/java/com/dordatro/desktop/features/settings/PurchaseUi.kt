/*
 * Closed set of states a purchase screen can show; Waiting, NotConfirmed and Failed each keep the
 * intent ID they concern.
 */
package com.dordatro.desktop.features.settings

sealed interface PurchaseUi {
    data object Idle : PurchaseUi
    data object Opening : PurchaseUi
    data class Waiting(val intentId: String) : PurchaseUi
    data class NotConfirmed(val intentId: String) : PurchaseUi
    data class Failed(val intentId: String) : PurchaseUi
    data object Confirmed : PurchaseUi
    data object Closed : PurchaseUi
}
