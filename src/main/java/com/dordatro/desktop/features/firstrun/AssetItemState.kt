package com.dordatro.desktop.features.firstrun

/** Install state of one asset, as the list shows it. */
enum class AssetItemState {
    Installed,
    Downloading,
    Waiting,
}
