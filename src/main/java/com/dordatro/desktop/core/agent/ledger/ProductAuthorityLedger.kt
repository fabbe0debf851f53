/*
 * Holds product authority accepted under one set of source versions; check reports an id as usable
 * only if it is stored and the caller's versions equal the stored ones.
 */
package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.product.ProductAuthority

/**
 * Accepted product authority and the source versions it is valid for.
 */
class ProductAuthorityLedger(
    maxItems: Int,
    val versions: ProductAuthorityVersions,
) {
    val authority: ProductAuthority = ProductAuthority(maxItems)

    val size: Int
        get() = authority.size

    fun check(
        id: String,
        current: ProductAuthorityVersions,
    ): ProductAuthorityCheck {
        // An unknown id reports UNKNOWN even when the versions have also changed.
        val item = authority.item(id) ?: return ProductAuthorityCheck.Rejected(id, ProductAuthorityRejection.UNKNOWN)
        return if (current == versions) {
            ProductAuthorityCheck.Valid(item)
        } else {
            ProductAuthorityCheck.Rejected(id, ProductAuthorityRejection.VERSIONS_CHANGED)
        }
    }
}
