package com.dordatro.desktop.core.ingestion.extract.office

import com.dordatro.desktop.core.domain.document.CanonicalDocument
import com.dordatro.desktop.core.domain.document.DocumentError
import com.dordatro.desktop.core.domain.document.DocumentException
import com.dordatro.desktop.core.settings.IngestionConfig
import org.apache.poi.openxml4j.util.ZipSecureFile
import java.io.IOException

/**
 * Shared Apache POI support for the native Office extractors ([DocxDocumentExtractor]).
 *
 * Two concerns:
 *
 * * **Configuration** ([configure]) — applies Apache POI zip security limits from
 *   [IngestionConfig] and sets POI's Log4j2 logging to ERROR-only simple logging,
 *   idempotently.
 * * **Zip-bomb mapping** ([parse]) — Apache POI unzips a container, so POI's
 *   zip-abuse guards throw mid-parse; this maps them, and any unexpected failure,
 *   to [DocumentError] entries so a zip bomb surfaces as
 *   [DocumentError.ResourceLimitExceeded] rather than an unmapped crash.
 */
internal object OfficeSupport {

    /** The config most recently applied by [configure]; compared to suppress redundant mutations. */
    @Volatile
    private var configured: IngestionConfig? = null

    /**
     * Applies Apache POI's zip-bomb / resource limits and quiets POI's Log4j2 logging,
     * from [config]. Idempotent and safe to call from any extractor constructor — it
     * reapplies the global POI security settings only when [config] differs from the
     * last applied one.
     */
    fun configure(config: IngestionConfig) {
        // Compared with ==, so IngestionConfig equality decides whether the global settings are
        // reapplied.
        if (configured == config) return
        // Route Log4j2 to ERROR-only simple logging.
        System.setProperty(
            "log4j2.loggerContextFactory",
            "org.apache.logging.log4j.simple.SimpleLoggerContextFactory",
        )
        System.setProperty("org.apache.logging.log4j.simplelog.level", "ERROR")
        System.setProperty("org.apache.logging.log4j.simplelog.StatusLogger.level", "ERROR")

        // ZipSecureFile limits are static and apply to every POI parse in the process, not just
        // this extractor's.
        ZipSecureFile.setMinInflateRatio(config.minZipInflateRatio)
        ZipSecureFile.setMaxEntrySize(config.maxZipUncompressedBytes)
        // The uncompressed byte limit also caps the text size POI will extract.
        ZipSecureFile.setMaxTextSize(config.maxZipUncompressedBytes)
        ZipSecureFile.setMaxFileCount(config.maxZipEntries.toLong())
        // Recorded last, so if a setter throws, the next call applies everything again.
        configured = config
    }

    /**
     * The separator used to render a table row's cells as one text line,
     * e.g. `"Name | Region"`.
     */
    const val CELL_SEPARATOR = " | "

    /** Substrings in ZIP-abuse error messages that indicate a guard tripped. */
    private val GUARD_PHRASES = listOf(
        "Zip bomb",
        "exceeds the max",
        "more internal file entries than expected",
        "potentially malicious",
    )

    /**
     * Runs [block] (an Apache POI parse), translating POI failures into
     * [DocumentException]. ZIP-abuse / limit failures and out-of-memory errors become
     * [DocumentError.ResourceLimitExceeded]; any other I/O or runtime failure becomes
     * [DocumentError.ExtractionFailed].
     */
    inline fun <T> parse(block: () -> T): T {
        try {
            return block()
        } catch (e: DocumentException) {
            throw e
        } catch (e: IOException) {
            throw translate(e)
        } catch (e: RuntimeException) {
            // POI signals zip-abuse guards with RuntimeException (and IOException
            // variants); map both through the same guard-phrase check.
            throw translate(e)
        } catch (e: OutOfMemoryError) {
            // A pathological expanded size can exhaust the heap before a guard trips;
            // classify it as a resource-limit rejection, not an internal crash.
            throw DocumentException(DocumentError.ResourceLimitExceeded, e)
        }
    }

    /**
     * Maps [e] to a [DocumentException], matching the guard phrases against the
     * messages of [e] and its whole cause chain.
     */
    fun translate(e: Throwable): DocumentException {
        // The whole cause chain is checked without regard to case, so an IOException wrapping a
        // guard's RuntimeException still maps to ResourceLimitExceeded.
        val isZipBomb = generateSequence(e) { it.cause }.any { throwable ->
            GUARD_PHRASES.any { phrase -> throwable.message?.contains(phrase, ignoreCase = true) == true }
        }
        return DocumentException(
            if (isZipBomb) DocumentError.ResourceLimitExceeded else DocumentError.ExtractionFailed,
            e,
        )
    }

    /**
     * Returns [document] only if it carries at least one block of non-blank text,
     * mapping an all-blank result to [DocumentError.NoExtractableText].
     */
    fun requireText(document: CanonicalDocument): CanonicalDocument {
        // all is true on an empty list, so a document with no blocks is rejected as
        // NoExtractableText.
        if (document.blocks.all { it.text.isBlank() }) {
            throw DocumentException(DocumentError.NoExtractableText)
        }
        return document
    }
}
