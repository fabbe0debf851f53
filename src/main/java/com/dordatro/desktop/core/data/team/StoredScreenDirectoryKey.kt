/*
 * Pairs a screen directory key with a numeric epoch, compared by value.
 */
package com.dordatro.desktop.core.data.team

data class StoredScreenDirectoryKey(
    val epoch: Long,
    val key: ScreenDirectoryKey,
)
