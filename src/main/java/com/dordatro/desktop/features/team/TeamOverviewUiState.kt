/*
 * Team overview screen state; a new instance starts loading, with no overview and no error.
 */
package com.dordatro.desktop.features.team

import com.dordatro.desktop.core.data.team.TeamOverview

data class TeamOverviewUiState(
    val loading: Boolean = true,
    val overview: TeamOverview? = null,
    val error: String? = null,
)
