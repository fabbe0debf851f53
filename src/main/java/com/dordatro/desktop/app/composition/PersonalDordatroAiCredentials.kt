package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials

/** [DordatroAiCredentials] backed by the personal session's access token. */
internal class PersonalDordatroAiCredentials(private val access: PersonalDeviceAccess) : DordatroAiCredentials {
    /**
     * Reads the personal session's access token on every call.
     */
    override suspend fun bearer(): String = access.sessionProvider.accessToken()
}
