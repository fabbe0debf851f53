package com.dordatro.desktop.app.composition

/** Bearer from the personal device access: the access token of its
 *  session provider. */
internal class AccessTokenSource(private val access: PersonalDeviceAccess) {
    /**
     * A null token passes through unchanged; callers must handle its absence.
     */
    suspend operator fun invoke(): String? = access.sessionProvider.accessToken()
}
