/*
 * Resolves a single message citation through resolvePassage, yielding a passage or null.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.MessageCitation

internal suspend fun AskViewModel.resolveCitation(citation: MessageCitation): CitationPassage? =
    resolvePassage(citation)
