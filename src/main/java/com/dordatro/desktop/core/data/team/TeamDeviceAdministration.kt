/*
 * Runs team device administration calls, each getting a control token for the binding from the
 * shared session and sending it with the target entry to the endpoint. Approval checks key lengths
 * first, while block and unblock invalidate the session after the endpoint returns.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminEndpoint
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminEntry
import com.dordatro.desktop.core.auth.team.TeamDeviceAdminList
import com.dordatro.desktop.core.auth.team.TeamDeviceAuthorizationResult
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.logging.Logger

class TeamDeviceAdministration(
  private val sessions: TeamControlSession,
  private val endpoint: TeamDeviceAdminEndpoint,
  private val logger: Logger,
) {
  suspend fun list(binding: TeamSessionBinding): TeamDeviceAdminList =
    endpoint.list(sessions.controlToken(binding))

  suspend fun approveExact(binding: TeamSessionBinding, target: TeamDeviceAdminEntry): TeamDeviceAuthorizationResult {
    // A null key also fails here, since null?.size is not 32, so the IllegalArgumentException
    // comes before any token is requested.
    require(target.x25519PublicKey?.size == RAW_KEY_BYTES) { "exact X25519 key required" }
    require(target.ed25519PublicKey?.size == RAW_KEY_BYTES) { "exact Ed25519 key required" }
    return endpoint.allowExact(sessions.controlToken(binding), target).also {
      logger.info("team_device_admin_approved")
    }
  }

  suspend fun block(binding: TeamSessionBinding, target: TeamDeviceAdminEntry): TeamDeviceAuthorizationResult =
    endpoint.block(sessions.controlToken(binding), target).also {
      logger.info("team_device_blocked_in_organization")
      // Runs only if the endpoint call returned without throwing, so a failed block leaves the
      // session usable.
      sessions.invalidate()
    }

  suspend fun unblock(
    binding: TeamSessionBinding,
    target: TeamDeviceAdminEntry,
  ): TeamDeviceAuthorizationResult =
    endpoint.unblock(sessions.controlToken(binding), target).also {
      logger.info("team_device_unblocked_in_organization")
      sessions.invalidate()
    }

  private companion object {
    /**
     * Raw X25519 and Ed25519 public keys are both 32 bytes.
     */
    const val RAW_KEY_BYTES = 32
  }
}
