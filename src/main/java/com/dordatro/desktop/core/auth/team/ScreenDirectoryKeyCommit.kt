package com.dordatro.desktop.core.auth.team

/**
 * Result of a screen-directory key mutation: the task, its key wraps, a
 * signature and an optional screen directory entry.
 */
data class ScreenDirectoryKeyCommit(
    val task: ScreenDirectoryKeyTask,
    val wraps: List<ScreenDirectoryKeyWrap>,
    val signature: ByteArray,
    val entry: EncryptedScreenDirectoryEntry? = null
)
