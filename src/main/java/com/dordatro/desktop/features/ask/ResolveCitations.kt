/*
 * Returns one possibly-null passage per citation, in the same order as the message's citation
 * list.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Resolve every citation of one message concurrently.
private suspend fun AskViewModel.resolveCitations(item: ChatMessageWithCitations): List<CitationPassage?> =
    coroutineScope {
        // If any resolution throws, coroutineScope cancels the remaining tasks and rethrows. An
        // empty citation list yields an empty result.
        item.citations.map { citation -> async { resolveCitation(citation) } }.awaitAll()
    }
