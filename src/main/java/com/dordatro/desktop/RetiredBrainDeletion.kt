package com.dordatro.desktop

import com.dordatro.desktop.app.shell.AppShellViewModel
import com.dordatro.desktop.core.data.team.RetiredTeamBrain

// Tells the shell that the retired brain is gone.
internal class RetiredBrainDeletion(
    private val shellViewModel: AppShellViewModel,
    private val lost: RetiredTeamBrain,
) {
    /**
     * Passes only the retired brain's id on to the shell.
     */
    suspend fun run() {
        shellViewModel.onBrainDeleted(lost.brainId)
    }
}
