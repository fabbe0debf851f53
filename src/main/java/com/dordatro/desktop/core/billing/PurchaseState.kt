/*
 * Enumerates purchase states and flags which ones count as open.
 */
package com.dordatro.desktop.core.billing

enum class PurchaseState {
    CREATED, CREATING, PENDING, RECONCILE_REQUIRED, PAID, EXPIRED, FAILED, UNKNOWN;

    /**
     * False for PAID, EXPIRED, FAILED and UNKNOWN.
     */
    val isOpen: Boolean
        get() = this == CREATED || this == CREATING || this == PENDING || this == RECONCILE_REQUIRED
}
