package com.dordatro.desktop.app

import com.dordatro.desktop.core.assets.AssetGroup

/**
 * Builds the state reporting the missing asset groups; anything other than a
 * first install counts as an upgrade.
 */
fun assetsRequiredState(missing: List<AssetGroup>, firstInstall: Boolean): AppStartupState.AssetsRequired =
    AppStartupState.AssetsRequired(
        missingBytes = missing.sumOf { it.bytes },
        groups = missing.size,
        upgrade = !firstInstall,
    )
