/*
 * Closed set of download failure kinds, each with a fixed string code; Rejected and DiskFull also
 * carry detail values.
 */
package com.dordatro.desktop.core.download

sealed interface FileDownloadError {
    /**
     * Each kind returns a constant, so Rejected and DiskFull keep the same code whatever their
     * payload.
     */
    val code: String

    data object Offline : FileDownloadError {
        override val code: String = "offline"
    }

    data object Intercepted : FileDownloadError {
        override val code: String = "intercepted"
    }

    /**
     * status is nullable, so a rejection can be reported with no status number.
     */
    data class Rejected(val status: Int?) : FileDownloadError {
        override val code: String = "rejected"
    }

    data object Corrupt : FileDownloadError {
        override val code: String = "corrupt"
    }

    data class DiskFull(val missingBytes: Long) : FileDownloadError {
        override val code: String = "disk_full"
    }

    data object NotWritable : FileDownloadError {
        override val code: String = "not_writable"
    }
}
