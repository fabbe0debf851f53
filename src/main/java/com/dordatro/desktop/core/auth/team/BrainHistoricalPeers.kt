package com.dordatro.desktop.core.auth.team

import com.dordatro.desktop.core.domain.ids.BrainId

/**
 * The historical peers of a brain.
 *
 * @property brainId the brain this list applies to.
 * @property peers the historical peers (may be empty).
 */
data class BrainHistoricalPeers(
    val brainId: BrainId,
    val peers: List<BrainHistoricalPeer>,
)
