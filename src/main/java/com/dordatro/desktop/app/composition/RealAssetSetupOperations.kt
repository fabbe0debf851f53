/*
 * Adapts the asset components to the first-run setup contract: each operation reads or acts on the
 * catalog's required groups for the current platform, with install progress coming from the
 * installer's state flow and per-group status from the store.
 */
package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.assets.AssetCatalog
import com.dordatro.desktop.core.assets.AssetGroup
import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.features.firstrun.AssetSetupOperations
import com.dordatro.desktop.features.firstrun.RequiredAsset

import kotlinx.coroutines.flow.StateFlow

/**
 * Production [AssetSetupOperations]: the catalog's required asset groups for this platform.
 */
class RealAssetSetupOperations(
    private val components: AssetComponents,
) : AssetSetupOperations {
    override val installState: StateFlow<AssetInstallState>
        get() = components.installer.state

    /** Satisfied only when no required asset is missing. */
    override suspend fun isSatisfied(): Boolean = components.missingRequired().isEmpty()

    /**
     * Builds one entry per required group in catalog order, asking the store for each group's
     * installed status at the time of the call.
     */
    override suspend fun required(): List<RequiredAsset> =
        requiredGroups().map { group ->
            RequiredAsset(
                purpose = group.purpose,
                bytes = group.bytes,
                installed = components.store.isInstalled(group),
            )
        }

    override suspend fun install(keepTrying: Boolean): Boolean =
        components.installer.install(requiredGroups(), keepTrying)

    override suspend fun markInstalled() = components.markInstalled()

    /**
     * Recomputed on every call, so required() and install() share one platform lookup.
     */
    private fun requiredGroups(): List<AssetGroup> = AssetCatalog.required(AssetCatalog.currentPlatform())
}
