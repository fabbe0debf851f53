/*
 * Lists the fixed auto sync failure reasons as singleton objects, each carrying a constant code
 * string; AutoSyncException wraps one and puts its code in its message.
 */
package com.dordatro.desktop.core.domain.autosync

/**
 * Typed reason why an auto sync operation could not proceed; [code] is a
 * stable machine-readable identifier.
 */
sealed interface AutoSyncError {
    /**
     * Each subtype returns a fixed upper-case string, so changing a value also changes every
     * exception message built from it.
     */
    val code: String

    /**
     * Data objects give each reason one instance with structural toString, and a when over this
     * sealed interface can be exhaustive.
     */
    data object FolderNotFound : AutoSyncError {
        override val code: String = "FOLDER_NOT_FOUND"
    }

    data object FolderPermissionDenied : AutoSyncError {
        override val code: String = "FOLDER_PERMISSION_DENIED"
    }

    data object FolderTooLarge : AutoSyncError {
        override val code: String = "FOLDER_TOO_LARGE"
    }

    data object FolderAlreadyLinked : AutoSyncError {
        override val code: String = "FOLDER_ALREADY_LINKED"
    }

    data object FolderInsideLinked : AutoSyncError {
        override val code: String = "FOLDER_INSIDE_LINKED"
    }

    data object NotAFolder : AutoSyncError {
        override val code: String = "NOT_A_FOLDER"
    }

    data object FileLocked : AutoSyncError {
        override val code: String = "FILE_LOCKED"
    }

    data object FileTooLarge : AutoSyncError {
        override val code: String = "FILE_TOO_LARGE"
    }

    data object WebMoved : AutoSyncError {
        override val code: String = "WEB_MOVED"
    }

    data object FileChangedWhileReading : AutoSyncError {
        override val code: String = "FILE_CHANGED_WHILE_READING"
    }
}
