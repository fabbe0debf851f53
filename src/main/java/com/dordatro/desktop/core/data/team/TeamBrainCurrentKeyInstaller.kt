/*
 * Declares the suspend hook that installs a brain's current key for a session binding.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.domain.ids.BrainId

internal interface TeamBrainCurrentKeyInstaller {
    suspend fun installCurrent(binding: TeamSessionBinding, brainId: BrainId)
}
