package com.dordatro.desktop.core.update

import java.nio.file.Path

/**
 * Installs a verified update.
 */
interface UpdateInstaller {
    /**
     * Stages the downloaded [artifact] for [release].
     *
     * @throws UpdateException on failure
     */
    @Throws(UpdateException::class)
    suspend fun stage(release: UpdateRelease, artifact: Path): StagedUpdate

    /**
     * Verifies the native code signature of the [staged] update.
     *
     * @throws UpdateException on failure
     */
    @Throws(UpdateException::class)
    suspend fun verifyNative(staged: StagedUpdate)

    /**
     * Installs the [staged] update.
     *
     * @throws UpdateException on failure
     */
    @Throws(UpdateException::class)
    suspend fun install(staged: StagedUpdate)

    /**
     * Cleans up what a previous update left behind.
     */
    suspend fun cleanupPrevious()
}
