/*
 * Exception wrapping an AutoSyncError, with its code embedded in the message.
 */
package com.dordatro.desktop.core.domain.autosync

class AutoSyncException(
    val error: AutoSyncError,
    cause: Throwable? = null,
) : Exception("auto sync failed: ${error.code}", cause)
