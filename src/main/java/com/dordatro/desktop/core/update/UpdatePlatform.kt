package com.dordatro.desktop.core.update

/**
 * A supported release artifact platform. `key` is the manifest artifact key;
 * the closed set keeps platform resolution unambiguous — anything outside it
 * is unsupported.
 */
enum class UpdatePlatform(val key: String, val artifactExtension: String) {
    /**
     * key must exactly match the manifest's artifacts map key.
     */
    MACOS_ARM64("macos-arm64", "zip"),
    WINDOWS_X64("windows-x64", "msi"),
}
