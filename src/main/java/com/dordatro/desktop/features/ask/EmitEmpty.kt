/*
 * Emits one null value, rather than a list, into a collector of nullable message lists.
 */
package com.dordatro.desktop.features.ask

import com.dordatro.desktop.core.domain.chat.ChatMessageWithCitations

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<List<ChatMessageWithCitations>?>.emitEmpty() {
    emit(null)
}
