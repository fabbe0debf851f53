package com.dordatro.desktop.core.sync

import com.dordatro.desktop.core.domain.ids.DeviceId
import com.dordatro.desktop.core.domain.ids.PrincipalId
import com.dordatro.desktop.core.domain.sync.SyncStream

/**
 * Peer device directory composing the two narrow directories: the
 * member-private directory plus the brain-scoped [TeamBrainPeerDirectory].
 * Refreshing it refreshes both and returns the sum of their results.
 */
class TeamPeerDeviceDirectory(
    private val memberPrivate: TeamMemberPrivatePeerDirectory,
    private val brains: TeamBrainPeerDirectory,
) : PeerDeviceDirectory, PeerRefreshPort {
    // Routing by stream: member-private at the member directory; a brain's
    // stream at the brain directory for that brain; account-private resolves
    // nothing.
    override fun ed25519PublicKey(stream: SyncStream, deviceId: DeviceId): ByteArray? =
        when (stream) {
            is SyncStream.MemberPrivate -> memberPrivate.ed25519PublicKey(deviceId)
            is SyncStream.Brain -> brains.ed25519PublicKey(stream.brainId, deviceId)
            // The when has no else branch, so adding a new SyncStream kind breaks compilation here
            // until it is routed.
            SyncStream.AccountPrivate -> null
        }

    // The owning principal is resolved with the same routing as the key.
    override fun ownerPrincipalId(stream: SyncStream, deviceId: DeviceId): PrincipalId? =
        when (stream) {
            is SyncStream.MemberPrivate -> memberPrivate.ownerPrincipalId(deviceId)
            is SyncStream.Brain -> brains.ownerPrincipalId(stream.brainId, deviceId)
            SyncStream.AccountPrivate -> null
        }

    /**
     * Member-private refreshes first, then the brains, one after the other; if the first throws,
     * the brain directory is not refreshed. The counts add as Int, for example 3 + 2 gives 5.
     */
    override suspend fun refresh(): Int =
        memberPrivate.refresh() + brains.refresh()

    // Without a stream no key is resolved; only the typed call above resolves keys.
    override fun ed25519PublicKey(deviceId: DeviceId): ByteArray? = null
}
