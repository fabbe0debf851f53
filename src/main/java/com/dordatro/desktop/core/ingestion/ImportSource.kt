package com.dordatro.desktop.core.ingestion

import com.dordatro.desktop.core.domain.knowledge.SourceType
import java.nio.file.Path

/**
 * What the user selected as a knowledge source.
 */
public class ImportSource(
    public val path: Path,
    public val originalUri: String,
    public val sourceType: SourceType,
    /** User-visible name of the source. */
    public val displayName: String,
) {
    public companion object {
        /**
         * Used as the display name when the path has no file name element, as with a filesystem
         * root.
         */
        public const val DEFAULT_DISPLAY_NAME: String = "document"

        /**
         * Convenience builder for a local file source. The display name is the file name and the
         * original URI is the file's `file:` URI.
         */
        public fun file(path: Path): ImportSource {
            // toUri always yields an absolute URI, so a relative path is resolved against the
            // current working directory.
            val originalUri: String = path.toUri().toString()
            return ImportSource(
                path = path,
                originalUri = originalUri,
                sourceType = SourceType.FILE,
                displayName = path.fileName?.toString() ?: DEFAULT_DISPLAY_NAME,
            )
        }
    }
}
