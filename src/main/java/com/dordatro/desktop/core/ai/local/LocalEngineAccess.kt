/*
 * Declares how callers obtain a running local engine session, share one generation mutex, and
 * report failures and statistics.
 */
package com.dordatro.desktop.core.ai.local

import kotlinx.coroutines.sync.Mutex

interface LocalEngineAccess {
    suspend fun ensureEngineRunning(): EngineSession
    val generationLock: Mutex
    fun reportEngineFailure()
    fun recordGeneration(stats: LocalGenerationStats)
}
