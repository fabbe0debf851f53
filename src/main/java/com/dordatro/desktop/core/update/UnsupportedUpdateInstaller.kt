/*
 * Fails staging, native verification and installation alike with an UpdateException carrying
 * UnsupportedInstall; only cleanupPrevious completes, doing nothing.
 */
package com.dordatro.desktop.core.update

import java.nio.file.Path

/** Installer for desktop targets without self-update support; every install step fails. */
object UnsupportedUpdateInstaller : UpdateInstaller {
    override suspend fun stage(release: UpdateRelease, artifact: Path): StagedUpdate =
        throw UpdateException(UpdateError.UnsupportedInstall)

    override suspend fun verifyNative(staged: StagedUpdate) {
        throw UpdateException(UpdateError.UnsupportedInstall)
    }

    override suspend fun install(staged: StagedUpdate) {
        throw UpdateException(UpdateError.UnsupportedInstall)
    }

    /**
     * Returns Unit without throwing, unlike the three install steps above it.
     */
    override suspend fun cleanupPrevious() = Unit
}
