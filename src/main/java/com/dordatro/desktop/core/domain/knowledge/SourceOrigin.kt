package com.dordatro.desktop.core.domain.knowledge

import java.net.URI
import java.net.URISyntaxException
import java.nio.file.FileSystemNotFoundException
import java.nio.file.Path

/**
 * Maps a source URI back to a local filesystem path.
 *
 * `file:` URIs are converted through [URI]; `http(s)` is declined and yields
 * null; anything else is taken as a bare path. A malformed URI also yields null.
 */
internal fun localPathOf(originalUri: String): Path? = try {
    // A string with no colon yields an empty scheme. So do drive-letter paths like C:\x, so both
    // are read as bare paths.
    when (originalUri.substringBefore(':', "").lowercase()) {
        "file" -> Path.of(URI(originalUri))
        "http", "https" -> null
        else -> Path.of(originalUri)
    }
} catch (e: URISyntaxException) {
    null
} catch (e: IllegalArgumentException) {
    // This also catches InvalidPathException thrown by Path.of for a bare path.
    null
} catch (e: FileSystemNotFoundException) {
    null
}
