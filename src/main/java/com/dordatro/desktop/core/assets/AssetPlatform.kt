/*
 * Enumerates target platforms for assets: macOS, Windows, or any.
 */
package com.dordatro.desktop.core.assets

public enum class AssetPlatform {
    MACOS,
    WINDOWS,
    ANY,
}
