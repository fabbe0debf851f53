package com.dordatro.desktop.core.assets

/** Reasons an asset install can fail. */
enum class AssetInstallFailure {
    OFFLINE,
    NETWORK_INTERCEPTED,
    CORRUPT,
    DISK_FULL,
    NOT_WRITABLE,
    ALREADY_RUNNING,
    UNAVAILABLE,
}
