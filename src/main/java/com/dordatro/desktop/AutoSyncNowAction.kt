package com.dordatro.desktop

import com.dordatro.desktop.app.composition.AutoSyncComponents
import com.dordatro.desktop.core.autosync.PassTrigger
import com.dordatro.desktop.core.domain.ids.BrainId

/** Asks the auto-sync scheduler to sync the given brain now. */
internal class AutoSyncNowAction(
    private val components: AutoSyncComponents,
) : (BrainId, PassTrigger) -> Boolean {
    /**
     * Returns the scheduler's own answer for this brain and trigger, unchanged.
     */
    override fun invoke(
        id: BrainId,
        trigger: PassTrigger,
    ): Boolean = components.scheduler.syncNow(id, trigger)
}
