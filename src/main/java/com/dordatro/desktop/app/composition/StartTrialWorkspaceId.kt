package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.domain.ids.WorkspaceId

/** Supplies the fixed workspace id used when starting a trial. */
class StartTrialWorkspaceId(private val workspaceId: String) {
    /**
     * Every call wraps the same configured string; nothing validates it here.
     */
    suspend operator fun invoke(): WorkspaceId = WorkspaceId(workspaceId)
}
