/*
 * Exception holding the workspace id, whose message includes the id's value.
 */
package com.dordatro.desktop.core.domain.workspace

import com.dordatro.desktop.core.domain.ids.WorkspaceId

class WorkspaceNotFoundException(
    val id: WorkspaceId,
) : Exception("workspace not found: ${id.value}")
