/*
 * Names the states an update flow can report, covering checking, download, verification and
 * install, plus store-only, unsupported and failed outcomes. Each state carries only the data its
 * stage needs, such as a release, a staged update or download byte counts.
 */
package com.dordatro.desktop.core.update

sealed interface UpdateStatus {
    data object Idle : UpdateStatus
    data object Checking : UpdateStatus
    data object UpToDate : UpdateStatus
    data class Unsupported(val error: UpdateError) : UpdateStatus
    data class Available(val release: UpdateRelease) : UpdateStatus
    data class AvailableInStore(val release: StoreRelease) : UpdateStatus
    data class Downloading(
        val release: UpdateRelease,
        val bytesDone: Long,
        val bytesTotal: Long,
    ) : UpdateStatus

    data class Verifying(val release: UpdateRelease) : UpdateStatus
    data class ReadyToInstall(val staged: StagedUpdate) : UpdateStatus
    data class Installing(val release: UpdateRelease) : UpdateStatus
    /**
     * release is nullable, so a failure can be reported without any release.
     */
    data class Failed(val error: UpdateError, val release: UpdateRelease?) : UpdateStatus
}
