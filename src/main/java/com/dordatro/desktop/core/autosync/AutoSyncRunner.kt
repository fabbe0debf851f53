/*
 * Declares how an auto-sync pass is started, optionally for one brain, with a deadline, and how
 * the last scheduled run time is read.
 */
package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.ids.BrainId
import java.time.Instant

public interface AutoSyncRunner {
    public suspend fun run(trigger: PassTrigger, onlyBrain: BrainId?, deadline: Instant)
    public suspend fun lastScheduledRunAt(): Instant?
}
