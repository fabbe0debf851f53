package com.dordatro.desktop.core.ingestion.extract

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.domain.document.SupportedDocumentType
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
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

/**
 * Reads a source file, converting OS-level read failures into typed
 * [DocumentError]s so callers never see raw [java.io.IOException]s.
 */
internal fun readSourceBytes(source: Path): ByteArray =
    try {
        // Reads the whole file into memory in one call, with no size limit.
        Files.readAllBytes(source)
    } catch (exception: NoSuchFileException) {
        throw DocumentException(DocumentError.FileUnavailable, exception)
    } catch (exception: AccessDeniedException) {
        throw DocumentException(DocumentError.FilePermissionDenied, exception)
    } catch (exception: IOException) {
        // Must stay the last catch: NoSuchFileException and AccessDeniedException are IOException
        // subclasses and would be mapped to ExtractionFailed if this came first.
        throw DocumentException(DocumentError.ExtractionFailed, exception)
    }
