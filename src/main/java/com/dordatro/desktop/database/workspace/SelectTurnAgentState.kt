/*
 * Immutable holder of a scope kind and three optional string fields.
 */
package com.dordatro.desktop.database.workspace

data class SelectTurnAgentState(
    val scope_kind: String,
    val answer_category: String?,
    val manifest_hash: String?,
    val choice_set_handle: String?,
)
