/*
 * Hands out a control token for a given session binding, and can be invalidated.
 */
package com.dordatro.desktop.core.auth.team

interface TeamControlSession {
    suspend fun controlToken(binding: TeamSessionBinding): TeamControlToken

    fun invalidate()
}
