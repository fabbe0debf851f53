/*
 * Contract that streams the reply to an AIRequest as a Flow of AIEvent values.
 */
package com.dordatro.desktop.core.ai

import kotlinx.coroutines.flow.Flow

interface AIProvider {
    fun stream(request: AIRequest): Flow<AIEvent>
}
