/*
 * Provides a single shared callback that accepts a workspace id and discards it.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.domain.ids.WorkspaceId

private object WorkspaceIdIgnorer : (WorkspaceId) -> Unit {
    override fun invoke(value: WorkspaceId) = Unit
}
