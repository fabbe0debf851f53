/*
 * Abstracts one suspending check; callers branch on the returned result.
 */
package com.dordatro.desktop.core.update

/** Checks the update feed once. */
interface UpdateChecking {
    suspend fun check(): UpdateCheckResult
}
