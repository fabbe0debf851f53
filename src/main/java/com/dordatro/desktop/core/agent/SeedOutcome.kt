/*
 * Holds a seed attempt's result, either the produced block or why it was skipped.
 */
package com.dordatro.desktop.core.agent

sealed interface SeedOutcome {
    data class Seeded(val block: SeedBlock) : SeedOutcome
    data class Skipped(val reason: SeedSkipReason) : SeedOutcome
}
