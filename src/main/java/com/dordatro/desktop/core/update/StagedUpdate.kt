package com.dordatro.desktop.core.update

import java.nio.file.Path

/**
 * A downloaded installer staged on disk, ready for [UpdateInstaller.install].
 *
 * @property artifact Source installer.
 * @property stagedBundle Staged bundle location, or null where unused.
 */
data class StagedUpdate(
    val release: UpdateRelease,
    val artifact: Path,
    val stagedBundle: Path?,
)
