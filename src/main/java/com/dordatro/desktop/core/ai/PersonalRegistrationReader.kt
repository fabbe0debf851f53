package com.dordatro.desktop.core.ai

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/**
 * Read-only seam: "is this workspace's Personal identity registered?"
 */
fun interface PersonalRegistrationReader {
    suspend fun isRegistered(workspaceId: WorkspaceId): Boolean
}
