/*
 * Refreshes the pinned Ed25519 keys of Team Brain peer devices. It gets a bound control token and
 * lists the Brains, skipping restricted or non-pullable ones. For each remaining Brain it fetches
 * the historical peers, validates every entry, merges the pins into the SQL store and caches the
 * accepted pins in memory. refresh retries once after invalidating the session on a stale
 * authorization version, and converts setup, session and validation failures into SyncException.
 * Both in-memory maps are guarded by one lock and feed the two lookup methods.
 */
package com.dordatro.desktop.core.sync

import androidx.compose.runtime.internal.StabilityInferred
import com.dordatro.desktop.core.auth.team.TeamBrainEndpoint
import com.dordatro.desktop.core.auth.team.TeamControlSession
import com.dordatro.desktop.core.auth.team.TeamSessionBinding
import com.dordatro.desktop.core.auth.team.TeamSessionException
import com.dordatro.desktop.core.auth.team.TeamSetupErrorCode
import com.dordatro.desktop.core.auth.team.TeamSetupException
import com.dordatro.desktop.core.auth.team.requireBinding
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncException
import com.dordatro.desktop.core.domain.team.TeamBrainAccessState
import com.dordatro.desktop.core.domain.team.TeamBrainLifecycle
import com.dordatro.desktop.core.domain.team.TeamBrainSummary
import com.dordatro.desktop.core.logging.Logger
import java.util.UUID

/**
 * Team Brain–side [PeerRefreshPort]. It lists the Team Brains visible to the
 * control token, then asks for the historical peer devices of each pullable
 * Brain and pins their Ed25519 keys.
 */
class TeamBrainPeerDirectory(
    private val endpoint: TeamBrainEndpoint,
    private val sessions: TeamControlSession,
    private val binding: TeamSessionBinding,
    private val pinStore: SqlDelightPeerKeyPinStore,
    private val logger: Logger? = null,
) : PeerRefreshPort {
    private val lock = Any()
    /**
     * Filled only from pins the store accepted and never cleared, so entries from earlier
     * refreshes stay until overwritten.
     */
    private val keys = mutableMapOf<Pair<BrainId, DeviceId>, ByteArray>()
    private val owners = mutableMapOf<Pair<BrainId, DeviceId>, PrincipalId>()

    /**
     * Returns a copy so callers cannot alter the cached key; null until some refresh accepted a
     * pin for this Brain and device pair.
     */
    fun ed25519PublicKey(brainId: BrainId, deviceId: DeviceId): ByteArray? =
        synchronized(lock) { keys[brainId to deviceId]?.copyOf() }

    fun ownerPrincipalId(brainId: BrainId, deviceId: DeviceId): PrincipalId? =
        synchronized(lock) { owners[brainId to deviceId] }

    override suspend fun refresh(): Int =
        try {
            refreshWithStaleRetry()
        } catch (error: TeamSetupException) {
            // The code is translated by toSyncCode, so for example PROVIDER_UNAVAILABLE surfaces
            // as NETWORK_UNAVAILABLE.
            throw SyncException(
                error.code.toSyncCode(),
                "Team Brain publisher directory unavailable",
                error,
            )
        } catch (error: TeamSessionException) {
            throw SyncException(
                SyncErrorCode.TOKEN_INVALID,
                "Team Brain publisher authority unavailable",
                error,
            )
        } catch (error: IllegalArgumentException) {
            // Raised by the require checks and UUID.fromString when the response is malformed.
            throw SyncException(
                SyncErrorCode.TOKEN_INVALID,
                "Team Brain publisher response invalid",
                error,
            )
        }

    private suspend fun refreshWithStaleRetry(): Int =
        try {
            refreshOnce()
        } catch (error: TeamSetupException) {
            // Only a stale authorization version earns a retry, and only one: a second stale
            // failure reaches refresh and becomes TOKEN_EXPIRED.
            if (error.code != TeamSetupErrorCode.AUTHZ_VERSION_STALE) throw error
            sessions.invalidate()
            refreshOnce()
        }

    private suspend fun refreshOnce(): Int {
        val token = sessions.controlToken(binding).requireBinding(binding)
        var imported = 0
        endpoint.list(token).forEach { brain ->
            if (brain.restricted || !brain.pullable()) return@forEach
            // The Brain id must be a canonical UUID before any peer request is made for it.
            val brainId = brain.brainId.also { it.value.requireUuid("Brain") }
            val response =
                try {
                    endpoint.historicalPeers(token, brainId)
                } catch (error: TeamSetupException) {
                    // Any other code aborts the whole refresh, though pins already merged for
                    // earlier Brains stay stored and cached.
                    if (error.code !in BRAIN_SCOPED_REFUSALS) throw error
                    // A refusal scoped to this Brain skips it; the remaining
                    // Brains are still refreshed and existing pins are kept.
                    logger?.warn("team_brain_peers_skipped", "brainId" to brainId.value)
                    return@forEach
                }
            // Keeps peers returned for a different Brain from being pinned under this one.
            require(response.brainId == brainId) { "Brain peer directory scope mismatch" }
            val seen = mutableSetOf<DeviceId>()
            val pins =
                response.peers.map { peer ->
                    peer.deviceId.value.requireUuid("peer device")
                    peer.ownerPrincipalId.value.requireUuid("peer owner Principal")
                    require(peer.ed25519PublicKey.size == ED25519_PUBLIC_KEY_BYTES) {
                        "peer Ed25519 key has invalid size"
                    }
                    // A duplicate throws while mapping, before merge is reached, so the whole
                    // response for this Brain is rejected.
                    require(seen.add(peer.deviceId)) {
                        "Brain peer directory contains duplicate device"
                    }
                    PeerKeyPin(
                        deviceId = peer.deviceId,
                        principalId = peer.ownerPrincipalId,
                        ed25519PublicKey = peer.ed25519PublicKey.copyOf(),
                    )
                }
            // Only the pins the store returns are cached, which may be fewer than were submitted.
            val accepted = pinStore.merge("BRAIN", brainId.value, pins)
            synchronized(lock) {
                accepted.forEach { pin ->
                    keys[brainId to pin.deviceId] = pin.ed25519PublicKey
                    owners[brainId to pin.deviceId] = pin.principalId
                }
            }
            // Counts the validated pins submitted for merge, not the ones accepted.
            imported += pins.size
        }
        return imported
    }

    /**
     * For example, an ACTIVE access state with an ARCHIVED lifecycle is still pulled, while any
     * other access state is not.
     */
    private fun TeamBrainSummary.pullable(): Boolean =
        accessState == TeamBrainAccessState.ACTIVE &&
            (lifecycle == TeamBrainLifecycle.ACTIVE || lifecycle == TeamBrainLifecycle.ARCHIVED)

    private fun String.requireUuid(field: String) {
        val parsed = UUID.fromString(this)
        // UUID.fromString also accepts short forms such as "1-2-3-4-5", which toString expands
        // with zero padding, so the comparison rejects them; upper-case hex still passes because
        // case is ignored.
        require(parsed.toString().equals(this, ignoreCase = true)) { "$field is not a canonical UUID" }
    }

    private fun TeamSetupErrorCode.toSyncCode(): SyncErrorCode =
        when (this) {
            TeamSetupErrorCode.AUTHZ_VERSION_STALE -> SyncErrorCode.TOKEN_EXPIRED
            TeamSetupErrorCode.DEVICE_REJECTED,
            TeamSetupErrorCode.DEVICE_NOT_REGISTERED,
            -> SyncErrorCode.DEVICE_NOT_APPROVED
            TeamSetupErrorCode.DEVICE_GLOBALLY_REVOKED -> SyncErrorCode.DEVICE_REVOKED
            TeamSetupErrorCode.PROVIDER_UNAVAILABLE -> SyncErrorCode.NETWORK_UNAVAILABLE
            else -> SyncErrorCode.TOKEN_INVALID
        }

    private companion object {
        const val ED25519_PUBLIC_KEY_BYTES: Int = 32

        /**
         * These codes are taken to refuse a single Brain, so that Brain is skipped rather than the
         * refresh failing.
         */
        val BRAIN_SCOPED_REFUSALS =
            setOf(
                TeamSetupErrorCode.UNKNOWN,
                TeamSetupErrorCode.ROLE_FORBIDDEN,
                TeamSetupErrorCode.BRAIN_NOT_FOUND,
            )
    }
}
