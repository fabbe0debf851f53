/*
 * Result of adding an obligation to an agenda: added, or overflow.
 */
package com.dordatro.desktop.core.agent.ledger

sealed interface AgendaAdd {
    data class Added(val obligation: Obligation) : AgendaAdd

    data object Overflow : AgendaAdd
}
