package com.dordatro.desktop.app.composition

import com.dordatro.desktop.core.assets.AssetCatalog
import com.dordatro.desktop.core.assets.AssetGroup
import com.dordatro.desktop.core.assets.AssetInstallState
import com.dordatro.desktop.core.assets.AssetInstaller
import com.dordatro.desktop.features.settings.DownloadsSettingsPorts
import com.dordatro.desktop.features.settings.RequiredDownload

import kotlinx.coroutines.flow.StateFlow

/**
 * [DownloadsSettingsPorts] backed by the shared asset runtime. Downloading goes
 * through an [AssetInstaller].
 *
 * @param components the asset runtime to manage.
 */
internal class RealDownloadsSettingsOperations(components: AssetComponents) : DownloadsSettingsPorts {
    private val store = components.store

    // Prefer a fresh installer; fall back to the shared one when none is offered.
    private val installer = components.newInstaller() ?: components.installer

    override val installState: StateFlow<AssetInstallState>
        get() = installer.state

    /**
     * Install status is re-read from the store on every call, not cached.
     */
    override suspend fun required(): List<RequiredDownload> = groups().map { group ->
        RequiredDownload(group.id, group.purpose, group.bytes, store.isInstalled(group))
    }

    override suspend fun download(ids: List<String>): Boolean {
        // An empty list means every required group for this platform. Ids not in the catalog are
        // dropped without error.
        val wanted = if (ids.isEmpty()) groups() else groups().filter { it.id in ids }
        // Nothing to fetch, for example when only unknown ids were given, counts as success and
        // never reaches the installer.
        if (wanted.isEmpty()) return true
        return installer.install(wanted, keepTrying = false)
    }

    private fun groups(): List<AssetGroup> = AssetCatalog.required(AssetCatalog.currentPlatform())
}
