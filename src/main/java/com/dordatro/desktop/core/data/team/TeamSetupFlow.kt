/*
 * Drives first-owner team setup from detection to a registered workspace. It keeps one in-memory
 * SetupInProgress that prepare, complete and discard share under a single mutex.
 * detectPendingSetup probes the bootstrap endpoint and falls back to the resume endpoint to
 * classify what the signed-in identity can do, without registering a device.
 * prepareFirstOwnerSetup registers the device, gets a setup capability through a signed bootstrap
 * commit or resume, and generates recovery material whose private key goes to the key store.
 * completeFirstOwnerSetup must follow prepare: it checks the disclosure acknowledgement, uploads
 * the recovery public key once, registers the workspace and then clears the session.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.auth.AuthException
import com.dordatro.desktop.core.auth.AuthSessionState
import com.dordatro.desktop.core.auth.IdentitySessionProvider
import com.dordatro.desktop.core.auth.team.TeamBootstrapEndpoint
import com.dordatro.desktop.core.auth.team.TeamChallengeTranscript
import com.dordatro.desktop.core.auth.team.TeamDevicePlatform
import com.dordatro.desktop.core.auth.team.TeamDeviceProofCommit
import com.dordatro.desktop.core.auth.team.TeamDeviceScopedChallenge
import com.dordatro.desktop.core.auth.team.TeamRecoverySetupEndpoint
import com.dordatro.desktop.core.auth.team.TeamRecoverySetupRequest
import com.dordatro.desktop.core.auth.team.TeamSetupCapability
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.crypto.DeviceIdentity
import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.OrgRecoveryGenerated
import com.dordatro.desktop.core.crypto.OrgRecoveryKeyStore
import com.dordatro.desktop.core.crypto.OrgRecoveryPackageCodec
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.domain.team.OrgRecoveryDisclosureAcknowledgement
import com.dordatro.desktop.core.logging.Logger
import java.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Team setup state machine. Owns recovery-first setup: generate recovery material after
 * capability → disclosure ack → recovery public key → workspace registration.
 * Identity-checked; private keys are never logged.
 */
class TeamSetupFlow(
    private val identitySession: IdentitySessionProvider,
    private val identityStore: DeviceIdentityStore,
    private val deviceRegistrar: TeamDeviceRegistrar,
    private val bootstrapEndpoint: TeamBootstrapEndpoint,
    private val recoveryEndpoint: TeamRecoverySetupEndpoint,
    private val workspaceRegistrar: TeamWorkspaceRegistrar,
    private val recoveryCodec: OrgRecoveryPackageCodec,
    private val recoveryKeys: OrgRecoveryKeyStore,
    private val providerEnvironment: String,
    private val clock: Clock,
    private val logger: Logger,
) {
        /**
         * Serializes prepare, complete and discard. detectPendingSetup takes it only for the
         * in-memory session check.
         */
        private val mutex = Mutex()

        // @Volatile so a session set or cleared on one thread is visible on others
        @Volatile
        private var inProgress: SetupInProgress? = null

        /**
         * Detection of a pending team setup for this identity. Reports
         * [PendingSetupDetection.SetupResumable] for an in-memory in-progress session,
         * otherwise probes the bootstrap and resume outcomes. No device registration
         * happens here.
         */
        suspend fun detectPendingSetup(): PendingSetupDetection =
            if (mutex.withLock { liveInProgress() } != null) PendingSetupDetection.SetupResumable else probePendingSetup()

        /**
         * Gets the bearer first. An AuthException yields Unavailable carrying its retryable flag,
         * while a null token, meaning not signed in, yields a non-retryable Unavailable; neither
         * case calls the bootstrap endpoint.
         */
        private suspend fun probePendingSetup(): PendingSetupDetection {
            val bearer =
                try {
                    identitySession.accessToken()
                } catch (e: AuthException) {
                    logger.info("team_setup_detect_no_bearer", "retryable" to e.retryable)
                    return PendingSetupDetection.Unavailable(e.retryable)
                } ?: return PendingSetupDetection.Unavailable(false)
            val identity = identityStore.current()
            // without a stored identity a random id is used, so probing never registers a device
            val probeDeviceId = identity?.deviceId ?: DeviceId.random()
            return try {
                // A bootstrap challenge means the first-owner commit is still open, so its
                // organization id is reported as SetupAvailable.
                val challenge = bootstrapEndpoint.requestChallenge(bearer, probeDeviceId)
                PendingSetupDetection.SetupAvailable(challenge.organizationId)
            } catch (bootstrapFailure: TeamSetupException) {
                when (bootstrapFailure.code) {
                    // An invalid or consumed bootstrap can mean a member retrying an
                    // interrupted setup, which is the resume case: probe it.
                    TeamSetupErrorCode.SETUP_STATE_INVALID, TeamSetupErrorCode.SETUP_BOOTSTRAP_CONSUMED ->
                        probeResumableSetup(bearer)
                    // These codes, like any other unlisted code, go straight to detectionOf; only
                    // the two codes above take the resume probe.
                    TeamSetupErrorCode.NO_PENDING_SETUP,
                    TeamSetupErrorCode.SETUP_OWNER_MISMATCH,
                    TeamSetupErrorCode.SETUP_DEVICE_EXISTS,
                    TeamSetupErrorCode.DEVICE_NOT_REGISTERED,
                    TeamSetupErrorCode.PROVIDER_UNAVAILABLE,
                    -> detectionOf(bootstrapFailure)
                    else -> detectionOf(bootstrapFailure)
                }
            }
        }

        /**
         * No random id is substituted here, unlike the bootstrap probe: with no stored identity
         * the result is ResumeBlocked without calling the endpoint.
         */
        private suspend fun probeResumableSetup(bearer: String): PendingSetupDetection {
            val identity = identityStore.current() ?: return PendingSetupDetection.ResumeBlocked
            val deviceId = identity.deviceId
            return try {
                val challenge = bootstrapEndpoint.requestResumeChallenge(bearer, deviceId)
                // Any TeamSetupException goes through detectionOf, so, for example,
                // SETUP_STATE_INVALID coming back from the resume endpoint becomes ResumeBlocked
                // rather than another resume attempt.
                PendingSetupDetection.ResumeAvailable(challenge.organizationId)
            } catch (e: TeamSetupException) {
                detectionOf(e)
            }
        }

        // Maps a setup failure to the detection outcome and logs only the outcome class.
        private fun detectionOf(failure: TeamSetupException): PendingSetupDetection {
            val detection =
                when (failure.code) {
                    TeamSetupErrorCode.SETUP_STATE_INVALID,
                    TeamSetupErrorCode.SETUP_BOOTSTRAP_CONSUMED,
                    -> PendingSetupDetection.ResumeBlocked
                    TeamSetupErrorCode.NO_PENDING_SETUP,
                    TeamSetupErrorCode.SETUP_OWNER_MISMATCH,
                    TeamSetupErrorCode.SETUP_DEVICE_EXISTS,
                    -> PendingSetupDetection.None
                    // Setup still counts as available here, but no challenge was returned, so the
                    // organization id is unknown and reported as null.
                    TeamSetupErrorCode.DEVICE_NOT_REGISTERED ->
                        PendingSetupDetection.SetupAvailable(organizationId = null)
                    // PROVIDER_UNAVAILABLE is the only code mapped to a retryable Unavailable; any
                    // unlisted code becomes Blocked, carrying the code for the caller.
                    TeamSetupErrorCode.PROVIDER_UNAVAILABLE -> PendingSetupDetection.Unavailable(retryable = true)
                    else -> PendingSetupDetection.Blocked(failure.code)
                }
            // Only the simple class name is logged, for example "ResumeBlocked", never the failure
            // message or any token.
            logger.info("team_setup_detect", "outcome" to detection::class.simpleName)
            return detection
        }

        /**
         * Ensures a setup capability, generates recovery material, and returns the
         * disclosure payload. Commits bootstrap first and resumes the existing
         * commitment on SETUP_STATE_INVALID or SETUP_BOOTSTRAP_CONSUMED. Idempotent:
         * an in-memory in-progress session for the same identity is reused.
         */
        suspend fun prepareFirstOwnerSetup(
            deviceName: String,
            platform: TeamDevicePlatform,
        ): PreparedFirstOwnerSetup =
            mutex.withLock {
                // A live session is reused. That means the same subject as now, and either not yet
                // expired or already ready. Otherwise a new capability is obtained, which
                // registers the device and stores the new session in inProgress before this method
                // continues.
                val session =
                    liveInProgress()
                        ?: obtainSetupCapability(deviceName, platform)
                // A ready session has already uploaded its recovery public key, so presenting
                // recovery material again is refused; the caller has to finish with
                // completeFirstOwnerSetup.
                if (session.ready) {
                    throw TeamSetupException(
                        TeamSetupErrorCode.SETUP_RESUME_BLOCKED,
                        "setup already ready; complete it",
                    )
                }
                val claims = session.capability.claims
                // Reusing session.generated keeps the same recovery code and package across
                // repeated prepare calls, so the disclosure shown to the user matches the public
                // key that complete later uploads.
                val generated = session.generated ?: generateRecovery(session)
                PreparedFirstOwnerSetup(
                    organizationId = claims.organizationId,
                    syncSpaceId = claims.syncSpaceId,
                    presentation =
                        SetupPresentation(
                            recoveryCode = generated.recoveryCode,
                            packageBytes = generated.packageBytes,
                            recoveryKeyId = generated.publicInfo.keyId,
                        ),
                    resumedAfterInterruption = session.resumedAfterInterruption,
                )
            }

        /**
         * Completes setup after the disclosure ack: uploads the recovery public
         * key, then registers the local workspace. Only public recovery material
         * is uploaded.
         */
        suspend fun completeFirstOwnerSetup(
            acknowledgement: OrgRecoveryDisclosureAcknowledgement,
            workspaceDisplayName: String,
        ): FirstOwnerSetup =
            mutex.withLock {
                // Checked before the session lookup, so a blank name fails with
                // IllegalArgumentException and leaves the in-progress session untouched.
                require(workspaceDisplayName.isNotBlank()) { "workspace display name is blank" }
                val session =
                    liveInProgress()
                        ?: throw TeamSetupException(TeamSetupErrorCode.SETUP_RESUME_BLOCKED, "prepare recovery setup first")
                val generated =
                    session.generated
                        ?: throw TeamSetupException(TeamSetupErrorCode.SETUP_RESUME_BLOCKED, "recovery package not prepared")
                val claims = session.capability.claims
                // The acknowledgement is checked against this session's organization and generated
                // recovery key id before anything is uploaded.
                scopeValidator.requireAcknowledgement(acknowledgement, claims.organizationId, generated.publicInfo.keyId)
                // On a retry after a failed workspace registration, the stored version is reused,
                // so the recovery public key is not uploaded a second time.
                val recoveryKeyVersion = session.readyRecoveryKeyVersion ?: uploadRecoveryPublicKey(session, acknowledgement)
                // workspace registration is the last setup write (covers local-write failures);
                // a failed write leaves the in-progress session resumable
                val workspaceId = registerWorkspace(session, workspaceDisplayName)
                // Cleared only after registration succeeds. The recovery private key stays in the
                // key store because discardSession is not called on this path.
                inProgress = null
                logger.info("team_first_owner_setup_ready", "recoveryKeyVersion" to recoveryKeyVersion)
                FirstOwnerSetup(workspaceId, claims.organizationId, claims.syncSpaceId, recoveryKeyVersion)
            }

        /**
         * Drop the in-progress setup material (wizard cancel/restart). A discarded
         * session's locally generated recovery key is deleted unless the recovery
         * public key was already uploaded.
         */
        suspend fun discard() =
            mutex.withLock {
                // Goes through discardSession directly rather than liveInProgress, so an expired
                // or identity-mismatched session is discarded with reason "discarded"; with no
                // session this does nothing and returns null.
                inProgress?.let { discardSession(it, "discarded") }
            }

        /**
         * Sends FIRST_RECOVERY_KEY_VERSION (1) and only the public info from the generated
         * material, together with the capability and the acknowledgement.
         */
        private suspend fun uploadRecoveryPublicKey(
            session: SetupInProgress,
            acknowledgement: OrgRecoveryDisclosureAcknowledgement,
        ): Long {
            val claims = session.capability.claims
            val generated =
                session.generated
                    ?: error("recovery material must be generated before upload")
            val request =
                TeamRecoverySetupRequest(
                    setupCapability = session.capability,
                    publicInfo = generated.publicInfo,
                    recoveryKeyVersion = FIRST_RECOVERY_KEY_VERSION,
                    acknowledgement = acknowledgement,
                )
            val result = recoveryEndpoint.setup(request)
            // The response must echo the session's organization id and the READY provisioning
            // state. Otherwise RESPONSE_INVALID is thrown and readyRecoveryKeyVersion stays null,
            // so the session stays not ready and its generated key can still be deleted on
            // discard.
            if (result.organizationId != claims.organizationId ||
                result.provisioningState != TeamSetupFlow.PROVISIONING_READY
            ) {
                throw TeamSetupException(TeamSetupErrorCode.RESPONSE_INVALID, "recovery setup echo out of scope")
            }
            // Stores the version returned by the server, not the requested constant. Setting it
            // makes session.ready true, which stops expiry-based discarding and blocks further
            // prepare calls.
            session.readyRecoveryKeyVersion = result.recoveryKeyVersion
            return result.recoveryKeyVersion
        }

        /**
         * The device is registered before the bearer, subject and stored identity are read, so a
         * failure in any later step happens after registration.
         */
        private suspend fun obtainSetupCapability(
            deviceName: String,
            platform: TeamDevicePlatform,
        ): SetupInProgress {
            val registration = deviceRegistrar.register(deviceName, platform)
            val bearer = workosBearer()
            val subject =
                getActiveSubject()
                    ?: throw TeamSetupException(TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE, "no active session subject")
            val identity =
                identityStore.current()
                    ?: throw TeamSetupException(TeamSetupErrorCode.DEVICE_REJECTED, "no device identity")
            // Tries bootstrap first and falls back to resume; the challenge is then checked
            // against the stored device id and the registration before anything is signed.
            val attempt = requestBootstrapOrResume(bearer, identity.deviceId)
            scopeValidator.requireChallenge(attempt.challenge, identity.deviceId, registration)
            val commit = buildSetupCommit(bearer, identity, attempt.challenge)
            val capability = exchangeSetupCapability(attempt, commit)
            scopeValidator.requireCapability(capability, attempt.challenge, identity.deviceId)
            logger.info(if (attempt.isResume) "team_setup_capability_resumed" else "team_first_owner_bootstrap_committed")
            // The session reaches inProgress only after the capability passes validation, so an
            // exception in any earlier step leaves inProgress as it was.
            return SetupInProgress(capability = capability, subject = subject, resumedAfterInterruption = attempt.isResume)
                .also { inProgress = it }
        }

        /**
         * Returns null unless the auth state is Active. liveInProgress compares this to the
         * session subject, so signing out counts as an identity change.
         */
        private fun getActiveSubject(): String? = (identitySession.state.value as? AuthSessionState.Active)?.subject

        // Bootstrap first; SETUP_STATE_INVALID means the one-shot commit already
        // happened (interrupted run) → resume. Never blind-commit on resume errors.
        private suspend fun requestBootstrapOrResume(
            bearer: String,
            deviceId: DeviceId,
        ): BootstrapAttempt =
            try {
                BootstrapAttempt(bootstrapEndpoint.requestChallenge(bearer, deviceId), isResume = false)
            } catch (failure: TeamSetupException) {
                when (failure.code) {
                    TeamSetupErrorCode.SETUP_STATE_INVALID,
                    TeamSetupErrorCode.SETUP_BOOTSTRAP_CONSUMED,
                    -> requestResumeChallenge(bearer, deviceId)
                    else -> throw failure
                }
            }

        // SETUP_STATE_INVALID or SETUP_BOOTSTRAP_CONSUMED on resume maps to SETUP_RESUME_BLOCKED
        private suspend fun requestResumeChallenge(
            bearer: String,
            deviceId: DeviceId,
        ): BootstrapAttempt =
            try {
                BootstrapAttempt(bootstrapEndpoint.requestResumeChallenge(bearer, deviceId), isResume = true)
            } catch (failure: TeamSetupException) {
                when (failure.code) {
                    TeamSetupErrorCode.SETUP_STATE_INVALID,
                    TeamSetupErrorCode.SETUP_BOOTSTRAP_CONSUMED,
                    ->
                        throw TeamSetupException(
                            TeamSetupErrorCode.SETUP_RESUME_BLOCKED,
                            "setup is not resumable",
                            failure,
                        )
                    else -> throw failure
                }
            }

        /**
         * The same proofTime value goes into the signed transcript and into the commit, so the
         * timestamp sent matches the one that was signed.
         */
        private fun buildSetupCommit(
            bearer: String,
            identity: DeviceIdentity,
            challenge: TeamDeviceScopedChallenge,
        ): TeamDeviceProofCommit {
            val proofTime = clock.millis()
            val signature =
                identityStore.sign(
                    TeamChallengeTranscript.bytes(
                        challengeId = challenge.challengeId,
                        challengeNonce = challenge.nonce,
                        principalId = challenge.principalId,
                        deviceId = identity.deviceId,
                        organizationId = challenge.organizationId,
                        syncSpaceId = challenge.syncSpaceId,
                        audience = challenge.audience,
                        clientTimestampMillis = proofTime,
                    ),
                )
            // The bearer travels inside the commit but is not part of the signed transcript; the
            // signature covers the challenge fields, the device id and the timestamp.
            return TeamDeviceProofCommit(
                workosBearer = bearer,
                challengeId = challenge.challengeId,
                deviceId = identity.deviceId,
                syncSpaceId = challenge.syncSpaceId,
                nonce = challenge.nonce,
                clientTimestampMillis = proofTime,
                signature = signature,
            )
        }

        /**
         * The isResume flag records which challenge request succeeded, so the proof goes to the
         * matching resume or commit call.
         */
        private suspend fun exchangeSetupCapability(
            attempt: BootstrapAttempt,
            commit: TeamDeviceProofCommit,
        ): TeamSetupCapability =
            if (attempt.isResume) {
                bootstrapEndpoint.resume(commit)
            } else {
                bootstrapEndpoint.commit(commit)
            }

        private suspend fun registerWorkspace(
            session: SetupInProgress,
            displayName: String,
        ): WorkspaceId {
            // The Active state is re-read at write time because providerOrganizationRef comes from
            // the current session, while externalSubjectRef uses the subject captured when the
            // capability was obtained.
            val active =
                identitySession.state.value as? AuthSessionState.Active
                    ?: throw TeamSetupException(TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE, "no active session subject")
            val claims = session.capability.claims
            val snapshot =
                ServerTeamMembershipSnapshot(
                    principalId = claims.principalId,
                    organizationId = claims.organizationId,
                    syncSpaceId = claims.syncSpaceId,
                    provider = TeamSetupFlow.PROVIDER_WORKOS,
                    providerEnvironment = providerEnvironment,
                    externalSubjectRef = session.subject,
                    membershipVersion = claims.membershipVersion,
                    deviceAuthorizationVersion = claims.deviceAuthorizationVersion,
                    displayName = displayName,
                    providerOrganizationRef = active.organizationId,
                )
            // a failed write leaves the in-progress session intact for a retry
            val registration = workspaceRegistrar.registerTeamWorkspace(snapshot)
            return registration.workspaceId
        }

        /**
         * The private key is passed to the key store inside the generate callback, keyed by
         * organization id. The session keeps the returned material: recovery code, package bytes
         * and public info.
         */
        private fun generateRecovery(session: SetupInProgress): OrgRecoveryGenerated {
            val claims = session.capability.claims
            val generated =
                recoveryCodec.generate(claims.organizationId, claims.syncSpaceId, clock.millis()) { privateKey ->
                    recoveryKeys.store(claims.organizationId, privateKey)
                }
            // Stored on the session so later prepare calls and the upload reuse this exact
            // material rather than generating a new key.
            session.generated = generated
            return generated
        }

        // identity switch or capability expiry discards the material; expiry never
        // discards a READY session (upload already done).
        // null after this call means "no usable session exists"
        private fun liveInProgress(): SetupInProgress? {
            // Example: a session was stored with subject "a" and the current Active subject is
            // "b". It is discarded as identity_changed even if ready.
            val session = inProgress ?: return null
            val discardReason =
                when {
                    getActiveSubject() != session.subject -> "identity_changed"
                    // Expiry uses >=. An unready session whose expiresAtMillis equals
                    // clock.millis() is already treated as expired, while a ready session is never
                    // expired here.
                    !session.ready && clock.millis() >= session.capability.claims.expiresAtMillis -> "capability_expired"
                    else -> null
                }
            // Discarding also clears inProgress and may delete the stored recovery private key, so
            // a null return always means a fresh capability is needed.
            discardReason?.let { discardSession(session, it) }
            return session.takeIf { discardReason == null }
        }

        private fun discardSession(
            session: SetupInProgress,
            reason: String,
        ) {
            // The key is deleted only for an unready session that generated one. After upload the
            // public key is on the server, so the private key is kept; before generation nothing
            // was stored.
            if (!session.ready && session.generated != null) {
                recoveryKeys.delete(session.capability.claims.organizationId)
            }
            inProgress = null
            logger.info("team_setup_progress_discarded", "reason" to reason)
        }

        /**
         * Retryable auth failures map to PROVIDER_UNAVAILABLE and the rest to
         * WORKOS_BEARER_UNAVAILABLE, keeping the cause. A null token means not signed in.
         */
        private suspend fun workosBearer(): String =
            try {
                identitySession.accessToken()
            } catch (e: AuthException) {
                val code =
                    if (e.retryable) {
                        TeamSetupErrorCode.PROVIDER_UNAVAILABLE
                    } else {
                        TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE
                    }
                throw TeamSetupException(code, "workos bearer unavailable", e)
            } ?: throw TeamSetupException(TeamSetupErrorCode.WORKOS_BEARER_UNAVAILABLE, "not signed in")

        /**
         * Carries the challenge together with the endpoint that issued it, so the signed proof is
         * sent to the matching commit or resume call.
         */
        private class BootstrapAttempt(
            val challenge: TeamDeviceScopedChallenge,
            val isResume: Boolean,
        )

        /**
         * Mutable setup state shared by prepare, complete and discard. Every path shown that reads
         * or writes it runs under the mutex.
         */
        private class SetupInProgress(
            val capability: TeamSetupCapability,
            val subject: String,
            val resumedAfterInterruption: Boolean,
            var generated: OrgRecoveryGenerated? = null,
            var readyRecoveryKeyVersion: Long? = null,
        ) {
            // Ready means the recovery public key upload succeeded and returned a version.
            val ready: Boolean get() = readyRecoveryKeyVersion != null
        }

        // fail-closed setup-response scope validation
        private val scopeValidator = TeamSetupScopeValidator(clock)

        /**
         * PROVIDER_WORKOS tags the membership snapshot's provider; PROVISIONING_READY is the state
         * the recovery setup response must echo.
         */
        companion object {
            private const val PROVIDER_WORKOS = "workos"
            const val AUDIENCE_TEAM_SETUP = "dordatro-team-setup-v1"
            const val FIRST_RECOVERY_KEY_VERSION = 1L
            const val PROVISIONING_READY = "READY"
        }
    }
