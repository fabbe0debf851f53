/*
 * Receives download progress as bytes done against bytes total.
 */
package com.dordatro.desktop.core.update

/** Download progress callback. */
fun interface DownloadProgressListener {
    fun onProgress(bytesDone: Long, bytesTotal: Long)
}
