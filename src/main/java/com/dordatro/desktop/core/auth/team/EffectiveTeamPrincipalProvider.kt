package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.data.team.GlobalTeamProfileStore
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.sync.CurrentPrincipalProvider
import com.dordatro.desktop.core.domain.team.EffectiveTeamState
import com.dordatro.desktop.core.logging.Logger

/**
 * Effective-team [CurrentPrincipalProvider].
 *
 * Returns a Principal ID only while the stored profile's effective state is
 * `EFFECTIVE`, and `null` (fail closed) otherwise, including when the profile
 * is missing or the lookup fails.
 */
internal class EffectiveTeamPrincipalProvider(
    private val profiles: GlobalTeamProfileStore,
    private val logger: Logger,
) : CurrentPrincipalProvider {
    override fun principalFor(workspaceId: String): String? {
        // Any lookup exception is logged without details and yields null, the same result as a
        // missing profile.
        val profile = try {
            profiles.find(WorkspaceId(workspaceId))
        } catch (e: Exception) {
            logger.warn("team_principal_lookup_failed")
            return null
        }
        // A null profile makes this comparison false, so it also yields null.
        return if (profile?.effectiveState == EffectiveTeamState.EFFECTIVE) {
            profile.principalId.value
        } else {
            null
        }
    }
}
