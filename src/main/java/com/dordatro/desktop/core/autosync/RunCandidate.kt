package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.autosync.RunAutoSyncPass.WebCircuit
import com.dordatro.desktop.core.domain.autosync.PassSummary
import com.dordatro.desktop.core.domain.autosync.TrackedDocument
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.knowledge.SourceType

/** Checks one [candidate] according to its origin and returns its summary. */
internal suspend fun RunAutoSyncPass.runCandidate(
    brainId: BrainId,
    candidate: TrackedDocument,
    trigger: PassTrigger,
    web: WebCircuit,
): PassSummary =
    if (candidate.originType == SourceType.WEB) checkWebPage(brainId, candidate, trigger, web)
    else checkSingleFile(brainId, candidate)
