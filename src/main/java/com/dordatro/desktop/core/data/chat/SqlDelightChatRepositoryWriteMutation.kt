/*
 * Runs a chat mutation on the workspace's sync stream, letting ChatException through and wrapping
 * any other Exception as a persistence failure.
 */
package com.dordatro.desktop.core.data.chat

import com.dordatro.desktop.core.domain.chat.ChatError
import com.dordatro.desktop.core.domain.chat.ChatException
import com.dordatro.desktop.core.domain.sync.SyncStream

/**
 * Shared exception-wrapping for chat repository mutations.
 */
private suspend inline fun <T> SqlDelightChatRepository.writeMutationBlock(
    crossinline block: SyncStream.() -> T,
): T =
    try {
        streamFor(workspaceId).block()
    } catch (error: ChatException) {
        // Caught first so the generic branch below cannot relabel it.
        throw error
    } catch (error: Exception) {
        throw ChatException(ChatError.PersistenceFailure, cause = error)
    }
