package com.dordatro.desktop.core.domain.sync

/**
 * Resolves the principal currently bound to a workspaceId, or null when nobody is signed in on that workspace.
 */
interface CurrentPrincipalProvider {
    fun principalFor(workspaceId: String): String?

    companion object {
        /** Never reports a signed-in principal. */
        val None: CurrentPrincipalProvider = object : CurrentPrincipalProvider {
            // Ignores workspaceId entirely, so every workspace reads as having nobody signed in.
            override fun principalFor(workspaceId: String): String? = null
        }
    }
}
