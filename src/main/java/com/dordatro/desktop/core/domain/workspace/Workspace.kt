/*
 * Immutable value for one workspace: id, personal-or-team type, display name and creation instant.
 */
package com.dordatro.desktop.core.domain.workspace

import com.dordatro.desktop.core.domain.ids.WorkspaceId
import java.time.Instant

data class Workspace(
    val id: WorkspaceId,
    val type: WorkspaceType,
    val displayName: String,
    val createdAt: Instant,
)
