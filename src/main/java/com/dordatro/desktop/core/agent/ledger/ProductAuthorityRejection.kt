/*
 * Reasons a product authority check fails: the id is not stored, or the source versions differ.
 */
package com.dordatro.desktop.core.agent.ledger

enum class ProductAuthorityRejection {
    UNKNOWN,
    VERSIONS_CHANGED,
}
