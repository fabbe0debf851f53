/*
 * Holds a coverage state, an optional reason and a list of string ids.
 */
package com.dordatro.desktop.core.agent.finalize

data class CoverageStatement(
    val state: CoverageStatementState,
    val reason: String?,
    val runAuthorityItemIds: List<String>,
)
