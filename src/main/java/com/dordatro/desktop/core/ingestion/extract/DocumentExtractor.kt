package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import java.nio.file.Path

/**
 * Turns one already-classified source file into a [CanonicalDocument] with
 * structural anchors.
 */
interface DocumentExtractor {
    /** Stable identity of the extractor, e.g. `delimited`. */
    val id: String

    /** Version of this extractor's mapping-to-blocks behavior. */
    val version: Int

    /**
     * The document types this extractor accepts. supports() checks extensions against this set.
     */
    val supportedTypes: Set<SupportedDocumentType>

    /**
     * True only when the extension maps to a type in supportedTypes.
     */
    fun supports(extension: String): Boolean =
        SupportedDocumentType.forExtension(extension) in supportedTypes

    /** Extracts the canonical blocks of [source]. */
    fun extract(source: Path): CanonicalDocument
}
