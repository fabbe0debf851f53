/*
 * Describes one downloadable file by name, SHA-256 hash and size.
 */
package com.dordatro.desktop.core.assets

class AssetFile(
    val fileName: String,
    val sha256: String,
    val bytes: Long,
)
