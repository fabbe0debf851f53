/*
 * Keeps an in-memory directory of peer devices' Ed25519 signing keys and owners, built from the
 * team member-private peer endpoint. refresh obtains a control token, checks it against the
 * session binding, validates every peer, and merges the keys into the pin store. It then applies
 * the result to the cached maps under one lock. Once a principal is bound, a later refresh that
 * reports another principal, a changed key or a changed owner fails instead of overwriting.
 * Failures reach callers only as SyncException.
 */
package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamMemberPrivateEndpoint
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSessionErrorCode
import com.dordatro.desktop.core.auth.team.TeamSessionException
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.auth.team.requireBinding
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import java.util.UUID

class TeamMemberPrivatePeerDirectory(
    private val endpoint: TeamMemberPrivateEndpoint,
    private val sessions: TeamControlSession,
    private val binding: TeamSessionBinding,
    private val pinStore: SqlDelightPeerKeyPinStore,
) : PeerDeviceDirectory, PeerRefreshPort {
    /**
     * Guards keys, owners and boundPrincipal, which refresh writes and the lookups read from other
     * threads.
     */
    private val lock = Any()
    private val keys = mutableMapOf<DeviceId, ByteArray>()
    private val owners = mutableMapOf<DeviceId, PrincipalId>()
    private var boundPrincipal: PrincipalId? = null

    @Volatile
    var allDevicesKeepLabels: Boolean? = null
        private set

    /**
     * Returns a copy so callers cannot alter the cached key bytes.
     */
    override fun ed25519PublicKey(deviceId: DeviceId): ByteArray? = synchronized(lock) { keys[deviceId]?.copyOf() }

    override fun ownerPrincipalId(deviceId: DeviceId): PrincipalId? = synchronized(lock) { owners[deviceId] }

    override suspend fun refresh(): Int =
        try {
            refreshWithStaleRetry()
        } catch (failure: TeamSetupException) {
            throw SyncException(failure.code.toSyncCode(), "Team peer directory unavailable", failure)
        } catch (failure: TeamSessionException) {
            throw SyncException(failure.code.toSyncCode(), "Team peer authority unavailable", failure)
        } catch (failure: IllegalArgumentException) {
            throw SyncException(SyncErrorCode.TOKEN_INVALID, "Team peer directory response invalid", failure)
        }

    // A stale authorization version invalidates the cached session and retries once.
    private suspend fun refreshWithStaleRetry(): Int =
        try {
            refreshOnce()
        } catch (failure: TeamSetupException) {
            // Only a stale authorization version is retried, and only once; a second stale failure
            // from the retry propagates.
            if (failure.code != TeamSetupErrorCode.AUTHZ_VERSION_STALE) throw failure
            sessions.invalidate()
            refreshOnce()
        }

    private suspend fun refreshOnce(): Int {
        val control = sessions.controlToken(binding).requireBinding(binding)
        require(control.claims.organizationId == binding.organizationId) { "control token organization mismatch" }
        require(control.claims.syncSpaceId == binding.syncSpaceId) { "control token SyncSpace mismatch" }
        val principal = control.claims.principalId
        requireUuid(principal.value, "control token principal")
        val response = endpoint.peers(control)
        require(response.principalId == principal) { "peer directory principal mismatch" }
        val nextKeys = LinkedHashMap<DeviceId, ByteArray>(response.peers.size)
        val nextOwners = LinkedHashMap<DeviceId, PrincipalId>(response.peers.size)
        response.peers.forEach { peer ->
            requireUuid(peer.deviceId.value, "peer device")
            requireUuid(peer.ownerPrincipalId.value, "peer owner principal")
            require(peer.ownerPrincipalId == principal) { "peer belongs to another principal" }
            require(peer.ed25519PublicKey.size == ED25519_PUBLIC_KEY_BYTES) { "peer Ed25519 key has invalid size" }
            // put returns the previous value, so a non-null result means the same device appeared
            // twice in the response.
            require(nextKeys.put(peer.deviceId, peer.ed25519PublicKey.copyOf()) == null) { "peer directory contains duplicate device" }
            nextOwners[peer.deviceId] = principal
        }
        val targetPeers = response.peers.filter { it.isCurrentTarget }
        // Labels are kept only when every current target supports chat presentation version 1 or later.
        val keepLabels = targetPeers.isNotEmpty() && targetPeers.all { (it.chatPresentationVersion ?: 0) >= 1 }
        // The merge runs outside the lock, and the cache is filled from its returned pins rather
        // than directly from nextKeys.
        val persistedPins =
            pinStore.merge(
                "MEMBER_PRIVATE_PRINCIPAL",
                principal.value,
                nextKeys.map { (deviceId, public) ->
                    PeerKeyPin(deviceId, principal, public)
                },
            )
        synchronized(lock) {
            // All of these checks run before any cached state is assigned, so a rejected response
            // leaves the previously bound principal and keys in place.
            require(boundPrincipal == null || boundPrincipal == principal) { "peer directory cannot change principal" }
            nextKeys.forEach { (deviceId, public) ->
                require(keys[deviceId]?.contentEquals(public) != false) { "peer device signing key changed" }
                require(owners[deviceId] == null || owners[deviceId] == principal) { "peer device owner changed" }
            }
            boundPrincipal = principal
            allDevicesKeepLabels = keepLabels
            persistedPins.forEach { pin ->
                require(pin.principalId == principal) { "persisted peer belongs to another principal" }
                keys[pin.deviceId] = pin.ed25519PublicKey
                owners[pin.deviceId] = pin.principalId
            }
        }
        // Counts the devices in this response, not the number of pins the merge returned.
        return nextKeys.size
    }

    private companion object {
        const val ED25519_PUBLIC_KEY_BYTES: Int = 32
    }

    private fun TeamSessionErrorCode.toSyncCode(): SyncErrorCode =
        when (this) {
            TeamSessionErrorCode.PROVIDER_UNAVAILABLE -> SyncErrorCode.NETWORK_UNAVAILABLE
            TeamSessionErrorCode.DEVICE_GLOBALLY_REVOKED -> SyncErrorCode.DEVICE_REVOKED
            TeamSessionErrorCode.DEVICE_PROOF_UNAVAILABLE -> SyncErrorCode.DEVICE_NOT_APPROVED
            // Every other session error code falls through to TOKEN_INVALID.
            TeamSessionErrorCode.WORKOS_BEARER_UNAVAILABLE -> SyncErrorCode.TOKEN_EXPIRED
            else -> SyncErrorCode.TOKEN_INVALID
        }

    private fun requireUuid(value: String, field: String) {
        try {
            // Parsing and printing back catches strings that parse but are not in canonical form;
            // ignoreCase lets uppercase hex pass.
            require(UUID.fromString(value).toString().equals(value, ignoreCase = true)) { "$field is not a canonical UUID" }
        } catch (failure: IllegalArgumentException) {
            // This also catches the require failure above, so a non-canonical value is reported as
            // "is not a UUID" with the canonical message as its cause.
            throw IllegalArgumentException("$field is not a UUID", failure)
        }
    }
}
