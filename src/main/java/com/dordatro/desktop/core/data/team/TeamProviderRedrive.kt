/*
 * Counts redrive operations per side; total adds brain and identity counts as Int.
 */
package com.dordatro.desktop.core.data.team

data class TeamProviderRedrive(
    val brainOperations: Int,
    val identityOperations: Int,
) {
    val total: Int get() = brainOperations + identityOperations
}
