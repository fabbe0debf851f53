/*
 * Reasons a derivation is refused: arity, division by zero, or unknown input.
 */
package com.dordatro.desktop.core.agent.ledger

enum class DerivationRejection { ARITY, DIVISION_BY_ZERO, UNKNOWN_INPUT }
