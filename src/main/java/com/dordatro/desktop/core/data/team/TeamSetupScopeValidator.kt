/*
 * Checks that values returned during team setup match the expected organization, recovery key,
 * device and sync space, and throws TeamSetupException with RESPONSE_INVALID when they do not.
 * Each public require method delegates to a private predicate. Two of those predicates read the
 * injected clock, so their time checks follow whatever Clock is supplied. The three checks share
 * no state of their own.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.team.TeamDeviceScopedChallenge
import com.dordatro.desktop.core.auth.team.TeamSetupCapability
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.OrganizationId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.team.OrgRecoveryDisclosureAcknowledgement
import com.dordatro.desktop.core.domain.team.OrgRecoveryKeyId
import java.time.Clock

internal class TeamSetupScopeValidator(
    private val clock: Clock,
) {
    fun requireAcknowledgement(
        acknowledgement: OrgRecoveryDisclosureAcknowledgement,
        organizationId: OrganizationId,
        recoveryKeyId: OrgRecoveryKeyId,
    ) {
        if (!acknowledgementInScope(acknowledgement, organizationId, recoveryKeyId)) {
            throw TeamSetupException(TeamSetupErrorCode.RESPONSE_INVALID, "recovery acknowledgement out of scope")
        }
    }

    fun requireChallenge(
        challenge: TeamDeviceScopedChallenge,
        deviceId: DeviceId,
        registration: TeamDeviceRegistration,
    ) {
        if (!challengeInScope(challenge, deviceId, registration)) {
            throw TeamSetupException(TeamSetupErrorCode.RESPONSE_INVALID, "setup challenge echo out of scope")
        }
    }

    fun requireCapability(
        capability: TeamSetupCapability,
        challenge: TeamDeviceScopedChallenge,
        deviceId: DeviceId,
    ) {
        if (!capabilityInScope(capability, challenge, deviceId)) {
            throw TeamSetupException(TeamSetupErrorCode.RESPONSE_INVALID, "setup capability out of scope")
        }
    }

    /**
     * Requires an exact match on organization, key, version 1 and the fixed disclosure text. The
     * acknowledgement time must be positive and no later than now: with the clock at 5000, a stamp
     * of 5000 passes and 5001 fails.
     */
    private fun acknowledgementInScope(
        value: OrgRecoveryDisclosureAcknowledgement,
        organizationId: OrganizationId,
        recoveryKeyId: OrgRecoveryKeyId,
    ): Boolean =
        value.organizationId == organizationId &&
            value.recoveryKeyId == recoveryKeyId &&
            value.disclosureVersion == 1 &&
            value.disclosureText ==
            "Designated recovery administrators can recover encryption keys for normal Team Brains." &&
            value.acknowledgedAtMillis > 0 &&
            value.acknowledgedAtMillis <= clock.millis()

    /**
     * Binds the echoed challenge to the fixed setup audience, to this device, and to the
     * organization and sync space of the given registration.
     */
    private fun challengeInScope(
        value: TeamDeviceScopedChallenge,
        deviceId: DeviceId,
        current: TeamDeviceRegistration,
    ): Boolean =
        value.audience == "dordatro-team-setup-v1" &&
            value.deviceId == deviceId &&
            value.organizationId == current.organizationId &&
            value.syncSpaceId == current.syncSpaceId

    /**
     * Claims are compared with the challenge rather than the registration, so the link to the
     * registration depends on that challenge having passed requireChallenge. Expiry is strict, so
     * a claim expiring exactly now fails. Both version counters must be at least 1.
     */
    private fun capabilityInScope(
        capability: TeamSetupCapability,
        challenge: TeamDeviceScopedChallenge,
        deviceId: DeviceId,
    ): Boolean =
        capability.claims.organizationId == challenge.organizationId &&
            capability.claims.deviceId == deviceId &&
            capability.claims.syncSpaceId == challenge.syncSpaceId &&
            capability.claims.audience == "dordatro-team-setup-v1" &&
            capability.claims.expiresAtMillis > clock.millis() &&
            capability.claims.membershipVersion >= 1 &&
            capability.claims.deviceAuthorizationVersion >= 1
}
