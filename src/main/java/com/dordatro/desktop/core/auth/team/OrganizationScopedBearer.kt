/*
 * Returns an access token for the requested organization, first switching the identity session
 * when its active organization differs. A null organization skips any switch and returns the
 * current token. The mutex makes the check and the switch one step, so concurrent callers asking
 * for different organizations cannot interleave.
 */
package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.auth.AuthErrorCode
import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.logging.Logger
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Provides the current organization-bound provider bearer, switching only when the target differs. */
class OrganizationScopedBearer(
    private val identitySession: IdentitySessionProvider,
    private val logger: Logger,
) {
    private val switchMutex = Mutex()

    suspend fun bearer(providerOrganizationRef: String?): String {
        if (providerOrganizationRef == null) return signedInToken()
        return switchMutex.withLock {
            // Any non-Active session state yields null here, so it counts as a mismatch and leads
            // to a switch.
            if (currentOrganization() != providerOrganizationRef) {
                identitySession.switchOrganization(providerOrganizationRef)
                logger.info("team_bearer_organization_switched")
            }
            signedInToken()
        }
    }

    /** A session with no access token is not signed in. */
    private suspend fun signedInToken(): String =
        identitySession.accessToken() ?: throw AuthException(AuthErrorCode.NOT_AUTHENTICATED, "not signed in")

    private fun currentOrganization(): String? =
        (identitySession.state.value as? AuthSessionState.Active)?.organizationId
}
