/*
 * Declares one suspending call that exchanges a team control token for a sync capability.
 */
package com.dordatro.desktop.core.auth.team

interface TeamSyncCapabilityEndpoint {
    suspend fun issue(controlToken: TeamControlToken): TeamSyncCapability
}
