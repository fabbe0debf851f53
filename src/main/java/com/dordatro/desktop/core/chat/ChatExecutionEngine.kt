/*
 * Contract that runs one chat request as a flow of execution events.
 */
package com.dordatro.desktop.core.chat

import kotlinx.coroutines.flow.Flow

interface ChatExecutionEngine {
    fun execute(request: ChatExecutionRequest): Flow<ChatExecutionEvent>
}
