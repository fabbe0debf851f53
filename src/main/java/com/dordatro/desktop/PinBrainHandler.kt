/*
 * Sends the brain view model a SetPinned action with pinned set to false for the given brain ID,
 * so each call unpins that brain, through a (BrainId) -> Unit callback.
 */
package com.dordatro.desktop

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.features.brains.BrainAction
import com.dordatro.desktop.features.brains.BrainViewModel

internal class PinBrainHandler(private val brainViewModel: BrainViewModel) : (BrainId) -> Unit {
    override fun invoke(brainId: BrainId) {
        brainViewModel.onAction(BrainAction.SetPinned(brainId, pinned = false))
    }
}
