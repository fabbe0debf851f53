package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.agent.ManagedRoute
import com.dordatro.desktop.core.ai.dordatro.AiCatalog
import com.dordatro.desktop.core.ai.dordatro.CatalogCache
import com.dordatro.desktop.core.domain.ids.WorkspaceId
import com.dordatro.desktop.core.settings.AppConfig
import java.util.Collections

class AppDependencies(private val appConfig: AppConfig) : AutoCloseable {
    // Sync components per workspace. Each workspace keeps its own paired
    // binding, device-control session, and endpoint services.
    internal val teamSyncComponentsByWorkspace =
        Collections.synchronizedMap(linkedMapOf<WorkspaceId, TeamSyncComponents>())

    private val catalogCache = CatalogCache()

    /**
     * Including the signed-in subject keeps one account from reading a catalog cached for another
     * account on the same server.
     */
    private fun personalCatalogKey(serverUrl: String): String =
        "personal|$serverUrl|${personalAccount.signedInSubject()}"

    /**
     * The identity hash ties the entry to this components instance, so re-pairing a workspace with
     * new components gives a new key and the catalog cached for the old pairing is not read.
     */
    private fun teamCatalogKey(workspaceId: WorkspaceId, components: TeamSyncComponents): String =
        "team|${components.serverUrl}|${workspaceId.value}|${System.identityHashCode(components)}"

    /**
     * Resolves the [CatalogCache.Read] for a managed-AI route: loads the catalog
     * straight from [fetch] when the agent speed setting doesn't reuse catalogs,
     * otherwise goes through [catalogCache], refreshing the entry when [fresh].
     * [key] identifies the cached entry; [fetch] loads it on a miss.
     */
    private suspend fun catalogFor(
        key: String,
        fresh: Boolean,
        fetch: suspend () -> AiCatalog,
    ): CatalogCache.Read =
        when {
            // With reuse off the cache is never consulted or filled, so fresh makes no difference
            // here.
            !appConfig.agent.speed.reuseCatalog -> CatalogCache.Read(fetch(), reused = false)
            fresh -> catalogCache.refresh(key, fetch)
            else -> catalogCache.get(key, fetch)
        }

    /**
     * The managed-AI route for [workspaceId]: a team workspace goes through its
     * paired gateway components, everything else through the control-plane
     * account. Null when that side has no components, no AI endpoint, or no
     * credentials.
     */
    private suspend fun managedAgentRoute(
        workspaceId: WorkspaceId,
        team: Boolean,
        fresh: Boolean = false,
    ): ManagedRoute? {
        if (team) {
            // Team workspace: the gateway machinery paired for this workspace.
            val components = teamSyncComponentsByWorkspace[workspaceId] ?: return null
            // A paired workspace without an AI endpoint has no managed route.
            val endpoint = components.aiEndpoint ?: return null
            // The policy lookup and the catalog fetch both use this one token.
            val token = components.controlSession.controlToken(components.binding)
            val policy = components.aiGateway.policy(token)
            val read =
                catalogFor(
                    teamCatalogKey(workspaceId, components),
                    fresh,
                ) { endpoint.catalog(token.value) }
            return ManagedRoute(read.catalog, components.serverUrl, policy, catalogReused = read.reused)
        }
        val serverUrl = controlPlaneUrl()
        // Missing credentials return null before any catalog is fetched or cached.
        val bearer = (dordatroAiCredentials(workspaceId) ?: return null).bearer()
        val read = catalogFor(personalCatalogKey(serverUrl), fresh) { dordatroAiEndpoint(serverUrl).catalog(bearer) }
        return ManagedRoute(
            catalog = read.catalog,
            fingerprint = serverUrl,
            // No org policy on the account-managed path.
            policy = null,
            catalogReused = read.reused,
        )
    }

}
