/*
 * Groups an organization's seat limit with its used and reserved counts.
 */
package com.dordatro.desktop.core.domain.team

import com.dordatro.desktop.core.domain.ids.OrganizationId

data class TeamSeatSummary(
    val organizationId: OrganizationId,
    val limit: Int,
    val used: Int,
    val reserved: Int,
)
