/*
 * Installs asset groups and returns a success flag, while publishing progress through a state
 * flow.
 */
package com.dordatro.desktop.core.assets

import kotlinx.coroutines.flow.StateFlow

public interface AssetInstalling {
    public val state: StateFlow<AssetInstallState>

    public suspend fun install(
        groups: List<AssetGroup>,
        keepTrying: Boolean,
    ): Boolean
}
