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
 * Turns a single source file into a [CanonicalDocument]. Each [extract] call
 * reads from a concrete [Path]. Failures surface as
 * [com.dordatro.desktop.core.domain.document.DocumentException] carrying a
 * [com.dordatro.desktop.core.domain.document.DocumentError].
 */
interface DocumentExtractor {
    /** Stable identity of this extractor. */
    val id: String

    /** Version of this extractor. */
    val version: Int

    /** Document types this extractor can handle. */
    val supportedTypes: Set<SupportedDocumentType>

    /** Extracts [source] into an ordered list of source blocks. */
    fun extract(source: Path): CanonicalDocument

    /** Whether this extractor can handle the file extension. */
    fun supports(extension: String): Boolean =
        SupportedDocumentType.forExtension(extension) in supportedTypes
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
