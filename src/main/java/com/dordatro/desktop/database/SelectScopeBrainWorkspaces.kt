/*
 * Pairs an id with a workspace id, both of them non-null.
 */
package com.dordatro.desktop.database

data class SelectScopeBrainWorkspaces(
    val id: String,
    val workspace_id: String,
)
