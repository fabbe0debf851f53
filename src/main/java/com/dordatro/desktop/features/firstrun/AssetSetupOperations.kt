package com.dordatro.desktop.features.firstrun

import com.dordatro.desktop.core.assets.AssetInstallState
import kotlinx.coroutines.flow.StateFlow

/** The asset operations the ViewModel uses. */
interface AssetSetupOperations {
    suspend fun isSatisfied(): Boolean
    suspend fun required(): List<RequiredAsset>
    /**
     * Returns whether the install succeeded; keepTrying asks it to retry after failures.
     */
    suspend fun install(keepTrying: Boolean): Boolean
    val installState: StateFlow<AssetInstallState>

    /** Records the current set as installed. */
    suspend fun markInstalled()
}
