/*
 * Wraps a SyncErrorCode in an exception whose retryable flag follows that code.
 */
package com.dordatro.desktop.core.domain.sync

class SyncException(
    val code: SyncErrorCode,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    val retryable: Boolean get() = code.retryable
}
