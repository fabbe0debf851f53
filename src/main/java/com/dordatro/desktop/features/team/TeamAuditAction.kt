/*
 * Events for the team audit view: a full reload, or loading more entries.
 */
package com.dordatro.desktop.features.team

sealed interface TeamAuditAction {
    data object Refresh : TeamAuditAction
    data object LoadMore : TeamAuditAction
}
