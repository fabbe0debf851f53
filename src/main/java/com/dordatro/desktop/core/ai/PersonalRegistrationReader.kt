package com.dordatro.desktop.core.ai

/**
 * Read-only seam: "is this workspace's Personal identity registered?"
 */
fun interface PersonalRegistrationReader {
    /**
     * Null is a third outcome distinct from false; callers must handle it.
     */
    suspend fun isRegistered(workspaceId: String): Boolean?
}
