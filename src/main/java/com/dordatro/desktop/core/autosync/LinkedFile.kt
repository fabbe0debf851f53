package com.dordatro.desktop.core.autosync

import com.dordatro.desktop.core.domain.autosync.ScannedFile
import com.dordatro.desktop.core.domain.autosync.TrackedLink

/**
 * A [TrackedLink] together with a [ScannedFile].
 */
data class LinkedFile(
    val link: TrackedLink,
    val file: ScannedFile,
)
