package com.dordatro.desktop.core.export

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.core.settings.AppSettings
import com.dordatro.desktop.core.settings.SettingsStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Clock
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a [SaveDocumentRequest] into a Word file at a location chosen
 * through the supplied picker.
 *
 * Assembly, OOXML writing, and the disk write all happen on [ioDispatcher];
 * the picker itself is supplied by the caller.
 */
class SaveAnswerAsDocument(
    private val assembler: AnswerDocumentAssembler,
    private val pickLocation: suspend (suggestedName: String, initialDirectory: Path?) -> Path?,
    private val settings: SettingsStore,
    private val labels: DocumentLabels,
    private val placeOf: (SourceRange) -> String,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val clock: Clock = Clock.systemDefaultZone(),
    /** Read per export rather than once. */
    private val locale: () -> Locale = { Locale.getDefault(Locale.Category.FORMAT) },
    /** Called on [ioDispatcher] only; injectable so fallback behaviour is testable. */
    private val home: () -> Path? = {
        System.getProperty("user.home")?.let { runCatching { Path.of(it) }.getOrNull() }
    },
) {
    /**
     * Asks for a location, then builds and writes the document there and
     * remembers the folder and the sources choice. Returns
     * [SaveDocumentResult.Cancelled] when no location is picked.
     */
    suspend fun save(request: SaveDocumentRequest): SaveDocumentResult {
        val suggested = ExportFileName.fileName(request.title, request.format)
        // A null from the picker returns before any file or setting is touched.
        val chosen = pickLocation(suggested, startFolder()) ?: return SaveDocumentResult.Cancelled

        return withContext(ioDispatcher) {
            val target = ExportFileName.target(chosen, request.format)
            // Checked before anything is written, so a failure can still tell replacing an
            // existing file apart from creating a new one.
            val existed = Files.exists(target)
            try {
                val bytes = build(request)
                write(target, bytes)
                // Runs only after the write succeeds, so a failed save never changes the
                // remembered folder or sources choice.
                settings.update { settings -> settingsAfterSave(request, target, settings) }
                logger.info(
                    "answer_export_saved",
                    "format" to request.format.extension,
                    "bytes" to bytes.size,
                )
                SaveDocumentResult.Saved(target)
            } catch (cancelled: CancellationException) {
                // CancellationException is a RuntimeException, so without this rethrow the last
                // catch would turn a cancelled save into Failed(OTHER).
                throw cancelled
            } catch (error: IOException) {
                failed(error.reasonOf(existed), error)
            } catch (denied: SecurityException) {
                failed(if (existed) SaveFailure.CANNOT_REPLACE else SaveFailure.CANNOT_WRITE_THERE, denied)
            } catch (error: RuntimeException) {
                failed(SaveFailure.OTHER, error)
            }
        }
    }

    /**
     * The reason is recorded alone. The cause's message might carry text from
     * the file it was writing, so only its type is kept.
     */
    private fun failed(reason: SaveFailure, cause: Exception): SaveDocumentResult {
        logger.warn(
            "answer_export_failed",
            "reason" to reason.name,
            "cause" to cause::class.simpleName,
        )
        return SaveDocumentResult.Failed(reason)
    }

    /** Assembly is CPU work; kept off the UI thread along with the write. */
    private suspend fun build(request: SaveDocumentRequest): ByteArray {
        // Read once so the date and the paper size come from the same locale.
        val locale = locale()
        val today = LocalDate.now(clock)
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale))

        val document = assembler.assemble(
            AnswerDocumentRequest(
                title = request.title,
                answer = request.answer,
                citations = request.citations,
                includeSources = request.includeSources,
                dateLine = today,
                paper = paperFor(locale),
                labels = labels,
                placeOf = placeOf,
            ),
        )
        // The whole document is built in memory first, so a failure during assembly or writing
        // creates no file on disk.
        val out = ByteArrayOutputStream()
        DocxWriter.write(document, out)
        return out.toByteArray()
    }

    /**
     * Writes a sibling temporary file, moves it over the destination, and
     * deletes the temporary on every path. A plain interrupted write would
     * otherwise leave a truncated .docx behind.
     */
    private fun write(target: Path, bytes: ByteArray) {
        val folder = target.toAbsolutePath().parent
        // The temporary file sits in the destination folder so the move stays on one file system
        // and can be atomic.
        val temporary = Files.createTempFile(folder, ".dordatro-", ".tmp")
        try {
            Files.write(temporary, bytes)
            try {
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Still not a direct truncating write; just no longer atomic.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary no longer exists, so this does nothing; after
            // a failure it removes the leftover.
            Files.deleteIfExists(temporary)
        }
    }

    /** Full disk is recognised from the exception message. */
    private fun IOException.reasonOf(existed: Boolean): SaveFailure {
        // Lowercased with Locale.ROOT so the user's locale cannot change the matching; a null
        // message matches no phrase.
        val message = (message ?: "").lowercase(Locale.ROOT)
        return when {
            // Disk full is tested first, so it is reported even when an existing file was being
            // replaced.
            FULL.any { message.contains(it) } -> SaveFailure.DISK_FULL
            existed -> SaveFailure.CANNOT_REPLACE
            // Access denied maps to CANNOT_WRITE_THERE only for a new file; replacing an existing
            // one reports CANNOT_REPLACE instead.
            this is AccessDeniedException -> SaveFailure.CANNOT_WRITE_THERE
            else -> SaveFailure.OTHER
        }
    }

    /**
     * Starts where the user exported last, otherwise in the Documents folder
     * under home, otherwise in home itself; the first that is a directory wins.
     */
    private suspend fun startFolder(): Path? = withContext(ioDispatcher) {
        // A stored path that no longer parses is dropped instead of failing the export.
        val last = settings.get().exportLastFolder
            ?.let { runCatching { Path.of(it) }.getOrNull() }
        val homeFolder = home()
        listOfNotNull(
            last,
            homeFolder?.resolve("Documents"),
            homeFolder,
        ).firstOrNull { runCatching { Files.isDirectory(it) }.getOrDefault(false) }
    }

    private fun settingsAfterSave(
        request: SaveDocumentRequest,
        target: Path,
        settings: AppSettings,
    ) = settings.copy(
        exportIncludeSources = request.includeSources,
        exportLastFolder = target.toAbsolutePath().parent?.toString(),
    )

    companion object {
        /** Phrases operating systems use for a full disk. */
        private val FULL = listOf(
            "no space left",
            "not enough space",
            "disk is full",
            "quota",
        )

        /** Regions that use Letter paper; everywhere else is A4. */
        private val LETTER = setOf(
            "US", "CA", "MX", "PH",
            "CL", "CO", "CR", "GT", "NI", "PA", "PR", "SV", "VE", "BZ",
        )

        /** Derived from the locale's country rather than asked for. */
        fun paperFor(locale: Locale): Paper =
            if (locale.country.uppercase(Locale.ROOT) in LETTER) Paper.LETTER else Paper.A4
    }
}
