/*
 * Pairs a reference string with an exact BigDecimal value.
 */
package com.dordatro.desktop.core.agent.ledger

import java.math.BigDecimal

data class DerivationInput(
    val reference: String,
    val value: BigDecimal,
)
