package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.team.TeamSessionBinding

/**
 * Installs the current member-private stream key for the given session binding.
 */
interface MemberPrivateCurrentKeyInstaller {
    /**
     * This is a suspend function, so it must be called from a coroutine or another suspend
     * function.
     */
    suspend fun installCurrent(binding: TeamSessionBinding)
}
