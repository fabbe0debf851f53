/*
 * A derivation either mints a RunAuthorityItem with its BigDecimal result or is rejected with
 * exactly one reason.
 */
package com.dordatro.desktop.core.agent.ledger

import java.math.BigDecimal

sealed interface DerivationResult {
    data class Minted(
        val item: RunAuthorityItem,
        val result: BigDecimal,
    ) : DerivationResult

    data class Rejected(
        val reason: DerivationRejection,
    ) : DerivationResult
}
