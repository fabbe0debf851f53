/*
 * Exception wrapping a FileDownloadError, using the error's code as its message, with an optional
 * cause.
 */
package com.dordatro.desktop.core.download

class FileDownloadException(
    val error: FileDownloadError,
    cause: Throwable? = null,
) : Exception(error.code, cause)
