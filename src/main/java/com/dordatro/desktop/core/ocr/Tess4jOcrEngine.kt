package com.dordatro.desktop.core.ocr

import com.dordatro.desktop.core.logging.Logger
import net.sourceforge.tess4j.ITesseract
import net.sourceforge.tess4j.Tesseract
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * OCR adapter over tess4j. The native library is found at runtime on `jna.library.path`.
 *
 * Failures from [recognize] surface as [OcrException]:
 *
 *  - [LinkageError] (libtesseract or tess4j's JNA bridge missing or unloadable) →
 *    [OcrError.UNAVAILABLE];
 *  - a `RuntimeException` whose message mentions init → [OcrError.CORRUPT], anything else →
 *    [OcrError.FAILED];
 *  - an [OcrException] raised by [open] → rethrown as-is.
 *
 * The native engine handle is kept across [recognize] calls and dropped on [close] or after a
 * failed call, so library path, languages and DPI stay fixed until then.
 */
class Tess4jOcrEngine(
    private val assets: LoadedOcrAssets,
    private val nativeDirectories: List<Path>,
    private val renderDpi: Int,
    private val logger: Logger,
) : OcrEngine {

    override val id: String = ID
    override val version: String = "tesseract-$TESS4J_VERSION-tessdata_fast-4.1.0"

    /**
     * Guards the cached handle; every read and write of engine happens under it.
     */
    private val lock = Any()
    /**
     * Null means the next recognize builds a fresh handle from the current settings.
     */
    private var engine: ITesseract? = null

    /**
     * One page at a time, because all callers share the single native handle.
     */
    override fun recognize(page: BufferedImage): List<OcrLine> = synchronized(lock) {
        val tesseract = open()
        val words = try {
            tesseract.getWords(page, 2) // 2 = RIL_TEXTLINE: one result per text line
        } catch (linkageError: LinkageError) {
            // Library present but unloadable (call-time JNA binding failure) — treat as absent.
            engine = null
            throw OcrException(OcrError.UNAVAILABLE, cause = linkageError)
        } catch (runtime: RuntimeException) {
            // Drop the handle after any failure, so the next call rebuilds it instead of reusing a
            // possibly broken one.
            engine = null
            throw OcrException(
                if (runtime.isInitFailure()) OcrError.CORRUPT else OcrError.FAILED,
                cause = runtime,
            )
        }
        words.mapNotNull { word ->
            val text = word.text.trim()
            if (text.isEmpty()) {
                null // blank cells carry nothing — keep them out of the page text
            } else {
                // Tesseract reports confidence as 0–100. For example, 87.5 / 100 gives 0.875, and
                // anything outside that range is clamped to 0 or 1.
                OcrLine(
                    text = text,
                    confidence = (word.confidence / PERCENT).coerceIn(0f, 1f).toDouble(),
                    top = word.boundingBox.y,
                    height = word.boundingBox.height,
                )
            }
        }
    }

    override fun close() {
        synchronized(lock) { engine = null }
    }

    private fun open(): ITesseract {
        // A cached handle keeps the settings it was built with. Changes below take effect only
        // after close or a failure.
        engine?.let { return it }
        // Must run before the first native load, since JNA reads the library path when it loads
        // the library.
        configureNativePath()
        val created =
            try {
                Tesseract().apply {
                    setDatapath(assets.tessdataDirectory.toString())
                    setLanguage(assets.languages.joinToString("+")) // e.g. "eng+deu"
                    setOcrEngineMode(1) // OEM_LSTM_ONLY
                    setPageSegMode(3) // PSM_AUTO — fully automatic page segmentation, no OSD
                    setVariable("user_defined_dpi", renderDpi.toString())
                }
            } catch (linkageError: LinkageError) {
                // Nothing is cached here, so a later call tries again from scratch.
                throw OcrException(OcrError.UNAVAILABLE, cause = linkageError)
            }
        // Cache only after every setting was applied without error.
        engine = created
        logger.info("ocr_engine_opened", "engine" to id, "languages" to assets.languages.size)
        return created
    }

    /**
     * Point JNA at the existing native directories — but never override an explicit
     * `jna.library.path` that is already set.
     */
    private fun configureNativePath() {
        // The property is process-wide, so the first value set here or elsewhere sticks for the
        // whole JVM.
        if (System.getProperty(JNA_LIBRARY_PATH) != null) return
        // Missing directories are dropped. If none exist, the property stays unset and JNA uses
        // its default search.
        val present = nativeDirectories.filter { Files.isDirectory(it) }
        if (present.isNotEmpty()) {
            // For example, "/opt/homebrew/lib:/usr/local/lib" on macOS, searched in list order.
            System.setProperty(JNA_LIBRARY_PATH, present.joinToString(File.pathSeparator) { it.toString() })
        }
    }

    /**
     * A null message never counts as an init failure.
     */
    private fun RuntimeException.isInitFailure(): Boolean =
        message?.contains("init", ignoreCase = true) == true

    companion object {
        const val ID = "tesseract"

        /** The tess4j version, part of the reported [OcrEngine.version]. */
        const val TESS4J_VERSION = "5.16.0"

        /**
         * Native library directories to search, by OS: the bundled `natives/tesseract` under
         * `compose.application.resources.dir` (when set), then common system locations.
         */
        fun defaultNativeDirectories(): List<Path> {
            val os = System.getProperty("os.name").lowercase()
            val bundledResources =
                System.getProperty("compose.application.resources.dir")?.let { Path.of(it, "natives", "tesseract") }
            return when {
                // The bundled copy comes first so it wins over any system install.
                os.contains("mac") -> listOfNotNull(bundledResources, Path.of("/opt/homebrew/lib"), Path.of("/usr/local/lib"))
                // No candidates on Windows, so the library path is left to JNA's defaults.
                os.contains("win") -> emptyList()
                else -> listOfNotNull(bundledResources, Path.of("/usr/lib"), Path.of("/usr/lib/x86_64-linux-gnu"), Path.of("/usr/lib/aarch64-linux-gnu"))
            }
        }

        private const val JNA_LIBRARY_PATH = "jna.library.path"
        private const val PERCENT = 100f
    }
}
