package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.ai.dordatro.DordatroAiCredentials

/** [DordatroAiCredentials] backed by the personal session's access token. */
internal class PersonalDordatroAgentCredentials(private val access: PersonalDeviceAccess) : DordatroAiCredentials {
    /**
     * Reads sessionProvider from access on each call rather than capturing it once.
     */
    override suspend fun bearer(): String = access.sessionProvider.accessToken()
}
