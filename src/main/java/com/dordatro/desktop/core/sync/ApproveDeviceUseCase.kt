package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.crypto.DeviceIdentityStore
import com.dordatro.desktop.core.crypto.HpkeDeviceKeyWrap
import com.dordatro.desktop.core.crypto.ProtocolV1Transcripts
import com.dordatro.desktop.core.crypto.Sas
import com.dordatro.desktop.core.data.sync.KeyManager
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.KeyEpoch
import com.dordatro.desktop.core.domain.ids.PersonalIdentityId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.ids.SyncSpaceId
import com.dordatro.desktop.core.domain.sync.KeyScope
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.sync.SyncStream
import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.network.sync.DeviceSessionProvider
import com.dordatro.desktop.core.network.sync.KeyWrapUploadDto
import com.dordatro.desktop.core.network.sync.KtorControlPlaneClient
import com.dordatro.desktop.database.global.GlobalDatabase
import com.dordatro.desktop.database.workspace.WorkspaceDatabase
import java.util.Base64

/**
 * Desktop approval of a pending device enrollment, and the key-wrap delivery it
 * triggers. Approval sends no private key anywhere — it signs an attestation
 * over the transcript, and the desktop wraps its own local keys for the
 * approved device afterwards.
 */
class ApproveDeviceUseCase(
    private val database: WorkspaceDatabase,
    private val globalDatabase: GlobalDatabase,
    private val workspaceId: String,
    private val keyManager: KeyManager,
    private val identityStore: DeviceIdentityStore,
    private val client: KtorControlPlaneClient,
    private val sessionProvider: DeviceSessionProvider,
    private val logger: Logger,
) {
    /** The fetched pending device plus its mandatory comparison words. */
    class PendingDevice internal constructor(
        val enrollmentId: String,
        val targetDeviceId: DeviceId,
        val displayName: String,
        val platform: String,
        /** The SAS comparison words — shown before any approval. */
        val sasWords: List<String>,
        internal val targetX25519: ByteArray,
        internal val targetEd25519: ByteArray,
        internal val nonce: ByteArray,
    )

    /**
     * Read the pending enrollment and derive the SAS words from the server's
     * transcript context.
     */
    suspend fun fetchPending(enrollmentId: String): PendingDevice {
        val accessToken = sessionProvider.accessToken()
        val enrollment = client.readEnrollment(enrollmentId, accessToken)
        /**
         * Any other state throws IllegalStateException, so no SAS words are produced for it.
         */
        check(enrollment.state == "PENDING_APPROVAL") {
            "enrollment is ${enrollment.state}, not approvable"
        }
        val target = enrollment.targetDevice
            ?: throw IllegalStateException("server withheld the SAS context")
        val decoder = Base64.getUrlDecoder()
        val nonce = decoder.decode(checkNotNull(enrollment.nonce))
        val x25519 = decoder.decode(target.x25519PublicKey)
        val ed25519 = decoder.decode(target.ed25519PublicKey)
        /**
         * The words depend on both target public keys and the nonce, so any substituted key yields
         * different words.
         */
        val words = Sas.deriveWords(
            ProtocolV1Transcripts.enrollmentVerify(DeviceId(target.deviceId), x25519, ed25519, nonce),
        )
        return PendingDevice(
            enrollmentId = enrollmentId,
            targetDeviceId = DeviceId(target.deviceId),
            displayName = target.displayName,
            platform = target.platform,
            sasWords = words,
            targetX25519 = x25519,
            targetEd25519 = ed25519,
            nonce = nonce,
        )
    }

    /**
     * Approve: sign the device-approval transcript, call the server, then wrap
     * every retained key for the new device.
     * Returns the number of wraps delivered.
     */
    suspend fun approve(pending: PendingDevice): Int {
        // executeAsOne throws without a profile row. The checkNotNull calls below throw until the
        // identity and sync space are set.
        val profile = globalDatabase.syncProfileQueries.selectProfile(workspaceId).executeAsOne()
        // Signs the same target keys and nonce that produced the SAS words, bound to this identity
        // and sync space. The attestation therefore covers exactly what the user compared.
        val transcript = ProtocolV1Transcripts.deviceApproval(
            personalIdentityId = PersonalIdentityId(checkNotNull(profile.personal_identity_id)),
            syncSpaceId = SyncSpaceId(checkNotNull(profile.sync_space_id)),
            newDeviceId = pending.targetDeviceId,
            newX25519Public = pending.targetX25519,
            newEd25519Public = pending.targetEd25519,
            enrollmentNonce = pending.nonce,
        )
        val attestation = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(identityStore.sign(transcript))
        val accessToken = sessionProvider.accessToken()
        client.approveEnrollment(pending.enrollmentId, attestation, accessToken)
        logger.info("device_approved", "platform" to pending.platform)
        // The server has already recorded the approval here, so a failure below leaves the device
        // approved without wraps. deliverWraps can be called again on its own and then fetches a
        // fresh token.
        return deliverWraps(pending.targetDeviceId, pending.targetX25519, accessToken)
    }

    /** Reject the enrollment; nothing is wrapped. */
    suspend fun reject(enrollmentId: String) {
        val accessToken = sessionProvider.accessToken()
        client.rejectEnrollment(enrollmentId, accessToken)
        logger.info("device_rejected")
    }

    /**
     * Wrap every locally-retained key for the approved device.
     * Scopes this device holds no key for are skipped. Returns the number delivered.
     */
    suspend fun deliverWraps(
        targetDeviceId: DeviceId,
        targetX25519: ByteArray,
        accessToken: String? = null,
    ): Int {
        val token = accessToken ?: sessionProvider.accessToken()
        val scopes = client.listKeyScopes(token).scopes
        val wraps = scopes.mapNotNull { scope ->
            val scopeKind = KeyScope.valueOf(scope.scopeKind)
            val epoch = KeyEpoch(scope.epoch.toLong())
            val stream: SyncStream = when (scopeKind) {
                KeyScope.ACCOUNT_PRIVATE -> SyncStream.AccountPrivate
                KeyScope.MEMBER_PRIVATE -> SyncStream.MemberPrivate(PrincipalId(scope.scopeId))
                KeyScope.BRAIN -> SyncStream.Brain(BrainId(scope.scopeId))
            }
            val key = try {
                keyManager.keyFor(stream, epoch)
            } catch (e: SyncException) {
                // Only a missing wrap or a secret-store failure skips the scope. Any other error
                // propagates and aborts delivery before any upload, so nothing from this call
                // reaches the server.
                if (e.code == SyncErrorCode.KEY_WRAP_MISSING || e.code == SyncErrorCode.SECRET_STORE_FAILURE) {
                    logger.warn("key_wrap_skipped_unretained", "epoch" to scope.epoch)
                    return@mapNotNull null
                }
                throw e
            }
            val wrapped = HpkeDeviceKeyWrap.wrap(
                recipientPublicKey = targetX25519,
                secret = key,
                contextInfo = ProtocolV1Transcripts.keyWrapContext(scopeKind, scope.scopeId, epoch, targetDeviceId),
            )
            // The key copy is no longer needed once wrapped.
            key.fill(0)
            KeyWrapUploadDto(
                scope.scopeKind,
                scope.scopeId,
                scope.epoch,
                targetDeviceId.value,
                Base64.getUrlEncoder().withoutPadding().encodeToString(wrapped),
                1,
            )
        }
        // Without any key to wrap, no upload request is made.
        if (wraps.isEmpty()) return 0
        // Upload in batches of at most WRAP_BATCH_MAX wraps per request.
        wraps.chunked(WRAP_BATCH_MAX).forEach { batch -> client.uploadKeyWraps(token, batch) }
        logger.info("key_wraps_delivered", "count" to wraps.size)
        return wraps.size
    }

    private companion object {
        /** Maximum number of wraps per upload request. */
        const val WRAP_BATCH_MAX: Int = 256
    }
}
