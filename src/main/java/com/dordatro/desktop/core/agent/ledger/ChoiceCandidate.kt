package com.dordatro.desktop.core.agent.ledger

import com.dordatro.desktop.core.domain.chat.SourceManifestEntry

/** A resolution candidate awaiting assignment of a numeric choice. */
data class ChoiceCandidate(val handle: String, val entry: SourceManifestEntry, val displayName: String)
