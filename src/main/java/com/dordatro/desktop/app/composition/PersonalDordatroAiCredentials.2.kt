package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials

/** [DordatroAiCredentials] backed by the personal session's access token. */
internal class PersonalDordatroAiCredentials(private val access: PersonalDeviceAccess) : DordatroAiCredentials {
    /**
     * Asks for the token on every bearer() call and never caches it here.
     */
    override suspend fun bearer(): String = access.sessionProvider.accessToken()
}
