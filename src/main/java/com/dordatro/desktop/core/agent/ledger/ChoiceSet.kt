package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.domain.chat.ClarificationChoice

/**
 * A run-local set of numeric clarification choices. Holds the manifest hash the
 * choices were offered against, so a reused set under a changed manifest is
 * rejected.
 */
data class ChoiceSet(
    val handle: String,
    val manifestHash: String,
    val choices: List<ClarificationChoice>,
)
