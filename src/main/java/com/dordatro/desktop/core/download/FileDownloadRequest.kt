/*
 * Download inputs: source URL, expected byte count and SHA-256 string, plus partPath and
 * targetPath locations.
 */
package com.dordatro.desktop.core.download

import java.nio.file.Path

class FileDownloadRequest(
    val url: String,
    val totalBytes: Long,
    val sha256: String,
    val partPath: Path,
    val targetPath: Path,
)
