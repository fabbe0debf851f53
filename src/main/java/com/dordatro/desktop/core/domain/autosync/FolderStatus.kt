package com.dordatro.desktop.core.domain.autosync

/**
 * Status of an auto sync folder.
 */
enum class FolderStatus {
    /**
     * The failure states parallel matching AutoSyncError cases, such as FOLDER_TOO_LARGE.
     */
    NEVER_SCANNED,
    OK,
    FOLDER_NOT_FOUND,
    PERMISSION_DENIED,
    FOLDER_TOO_LARGE,
}
