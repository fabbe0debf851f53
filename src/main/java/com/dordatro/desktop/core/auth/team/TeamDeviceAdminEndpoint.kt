/*
 * Team device administration calls, each authorized by a control token: listing devices, and
 * changing one device's authorization by allowing, blocking or unblocking it.
 */
package com.dordatro.desktop.core.auth.team

interface TeamDeviceAdminEndpoint {
    suspend fun list(controlToken: TeamControlToken): TeamDeviceAdminList

    suspend fun allowExact(
        controlToken: TeamControlToken,
        target: TeamDeviceAdminEntry,
    ): TeamDeviceAuthorizationResult

    suspend fun block(
        controlToken: TeamControlToken,
        target: TeamDeviceAdminEntry,
    ): TeamDeviceAuthorizationResult

    suspend fun unblock(
        controlToken: TeamControlToken,
        target: TeamDeviceAdminEntry,
    ): TeamDeviceAuthorizationResult
}
