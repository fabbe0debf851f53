/*
 * Chooses which backend the app uses from a build-stamped properties resource. Each environment
 * bundles its endpoint, client id, help trust roots and local-state root. The choice is loaded
 * once, lazily, through current, and a missing resource or any stamp other than production selects
 * Staging.
 */
package com.dordatro.desktop.core.product

import java.util.Properties

/**
 * Controls the backend environment for the running application.
 *
 * The build-time environment decides the bundled endpoint. Staging is the only
 * runtime source of overrides; production must use its stamped endpoint.
 */
enum class BackendEnvironment(
    val id: String,
    val serverUrl: String,
    val workosClientId: String,
    val helpTrustRoots: HelpTrustRoots,
    /** Local-state root for this environment. */
    val localStateName: String,
) {
    Staging(
        id = "staging",
        serverUrl = "https://sync-api-staging.example",
        workosClientId = "WORKOS_STAGING_CLIENT_ID",
        helpTrustRoots = HelpTrustRoots(
            keyId = "help-1",
            publicKeyBase64 = "MCowBQYDK2VwAyEAleAIvh7P5vPB7BPnnWxWqQkPcG7Fbjl45y743J5hw/g=",
        ),
        localStateName = "Desktop Notes Staging",
    ),
    Production(
        id = "production",
        serverUrl = "https://api.example",
        workosClientId = "WORKOS_PRODUCTION_CLIENT_ID",
        helpTrustRoots = HelpTrustRoots(
            keyId = "help-prod-1",
            publicKeyBase64 = "MCowBQYDK2VwAyEA/c7gElSRUUL1nBd5ZVxW4waEl7tFRsYeM70xwH2r3Jk=",
        ),
        localStateName = "Desktop Notes",
    );

    /**
     * True only for Staging, which is the one environment that accepts runtime overrides.
     */
    val allowsDeveloperOverrides: Boolean
        get() = this == Staging

    /**
     * True only for Production.
     */
    val followsUpdateFeed: Boolean
        get() = this == Production

    companion object {
        const val RESOURCE_PATH = "/app-version.properties"
        private const val STAMP_KEY = "environment"

        /**
         * Resolved on first access and then cached, so later changes to the resource are not
         * picked up.
         */
        val current: BackendEnvironment by lazy { load() }

        fun load(resourcePath: String = RESOURCE_PATH): BackendEnvironment {
            // A missing resource gives null here and falls back to Staging instead of failing.
            val stream = BackendEnvironment::class.java.getResourceAsStream(resourcePath)
                ?: return Staging
            // use closes the stream after loading, even when load throws.
            val props = Properties().apply { stream.use { load(it) } }
            return fromStamp(props.getProperty(STAMP_KEY))
        }

        fun fromStamp(stamp: String?): BackendEnvironment =
            when (stamp?.trim()) {
                Production.id -> Production
                else -> Staging
            }
    }
}
