/*
 * Looks up a brain's key by epoch, returning null when absent.
 */
package com.dordatro.desktop.core.data.team

import com.dordatro.desktop.core.domain.ids.BrainId

interface ScreenedFreshBrainKeySource {
    fun key(brainId: BrainId, epoch: Long): TeamBrainKey?
}
