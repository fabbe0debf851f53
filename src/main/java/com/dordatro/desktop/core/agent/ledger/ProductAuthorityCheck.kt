/*
 * Outcome of checking a product authority id: the matching item, or the id and a rejection reason.
 */
package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.product.ProductAuthorityItem

sealed interface ProductAuthorityCheck {
    data class Valid(val item: ProductAuthorityItem) : ProductAuthorityCheck

    data class Rejected(
        val id: String,
        val reason: ProductAuthorityRejection,
    ) : ProductAuthorityCheck
}
