/*
 * Single-method callback that takes bytes done and bytes total, so a lambda can implement it.
 */
package com.dordatro.desktop.core.download

fun interface FileDownloadProgressListener {
    fun onProgress(bytesDone: Long, bytesTotal: Long)
}
