/*
 * Events the team AI policy editor can send: a reload, edits to three settings, and a save.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.ai.team.TeamAiPolicyMode

sealed interface TeamAiPolicyAction {
    data object Refresh : TeamAiPolicyAction
    data class ModeChanged(val mode: TeamAiPolicyMode) : TeamAiPolicyAction
    data class ResidualCheckChanged(val enabled: Boolean) : TeamAiPolicyAction
    /**
     * The cap comes as raw text, not a number.
     */
    data class MemberDefaultCapChanged(val value: String) : TeamAiPolicyAction
    data object Save : TeamAiPolicyAction
}
