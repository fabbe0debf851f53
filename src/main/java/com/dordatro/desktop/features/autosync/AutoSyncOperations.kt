/*
 * Groups three injected functions: a suspending folder picker that may return null, a
 * non-suspending sync call that returns a Boolean, and a suspending catch-up.
 */
package com.dordatro.desktop.features.autosync

import com.dordatro.desktop.core.autosync.PassTrigger
import com.dordatro.desktop.core.domain.ids.BrainId
import java.nio.file.Path

class AutoSyncOperations(
  val pickFolder: suspend () -> Path?,
  val syncNow: (BrainId, PassTrigger) -> Boolean,
  val catchUp: suspend () -> Unit,
)
