/*
 * Picks the server URL: the two-argument function holds the rule, and the serverUrl getter feeds
 * it the live system property and the current environment on every read.
 */
package com.dordatro.desktop.app

import com.dordatro.desktop.core.product.BackendEnvironment

/**
 * The control-plane server this build talks to: the stamped [BackendEnvironment.serverUrl], which a
 * Staging build may point at another server through the [SERVER_URL_PROPERTY] system property.
 * Production ignores the property and keeps its stamped endpoint.
 */
object DordatroEndpoints {
    const val SERVER_URL_PROPERTY: String = "dordatro.serverUrl"

    /** Read on each access; a blank property counts as unset. */
    val serverUrl: String
        get() = serverUrl(System.getProperty(SERVER_URL_PROPERTY), BackendEnvironment.current)

    /**
     * The override is trimmed and used only if something remains and
     * environment.allowsDeveloperOverrides is true; otherwise environment.serverUrl wins.
     */
    fun serverUrl(override: String?, environment: BackendEnvironment): String =
        override?.trim()?.takeIf { it.isNotEmpty() && environment.allowsDeveloperOverrides }
            ?: environment.serverUrl
}
