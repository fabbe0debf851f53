/*
 * Exposes the session's access token as a suspend callable, returning null unchanged.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.auth.IdentitySessionProvider

internal class SessionAccessTokenLoader(private val session: IdentitySessionProvider) {
    suspend operator fun invoke(): String? = session.accessToken()
}
