package com.dordatro.desktop.core.agent.plan

import com.dordatro.desktop.core.agent.tools.knowledge.RunHandles
import com.dordatro.desktop.core.domain.chat.PriorTurn
import com.dordatro.desktop.core.domain.ids.DocumentVersionId

/** Read-only input for building a digest. */
class DigestInput(
    val message: String,
    val priorTurns: List<PriorTurn>,
    val handles: RunHandles,
    val languages: Map<DocumentVersionId, String>,
    val choices: List<DigestChoice>,
    val scope: DigestScopeSummary,
)
