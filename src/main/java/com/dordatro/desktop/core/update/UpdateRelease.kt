/*
 * Describes one downloadable release and derives its file name from version and platform.
 */
package com.dordatro.desktop.core.update

data class UpdateRelease(
    val version: AppVersion,
    val notes: String,
    val platform: UpdatePlatform,
    val artifact: UpdateArtifact,
) {
    val fileName: String
        get() = "Dordatro-${version}-${platform.key}.${platform.artifactExtension}"
}
