/*
 * Finds a directory holding the trained-data file for every requested language, then checks each
 * file's SHA-256 against a fixed table before returning LoadedOcrAssets. The steps run in a fixed
 * order. First, every language must have an expected hash. Next, the first candidate that holds
 * all the files is chosen, and UNAVAILABLE is thrown if there is none. Finally, every file is
 * hashed, and any mismatch throws CORRUPT.
 */
package com.dordatro.desktop.core.ocr

import com.dordatro.desktop.core.platform.AppDataDirectory
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** Resolves the OCR trained-data directory and verifies the pinned revision. */
internal class OcrAssets(private val candidateDirectories: List<Path>) {
    fun load(languages: List<String>): LoadedOcrAssets {
        val names = languages.map { language -> language to "$language.traineddata" }
        // A language with no expected hash cannot be verified, so it makes the whole load
        // UNAVAILABLE. An empty list passes every check and returns the first candidate without
        // looking at it.
        val allPinned = names.all { (language, _) -> language in EXPECTED_SHA256 }
        val directory =
            if (!allPinned) {
                null
            } else {
                // A directory holding only some of the requested files is skipped in favour of
                // later candidates.
                candidateDirectories.firstOrNull { candidate ->
                    names.all { (_, file) -> Files.isRegularFile(candidate.resolve(file)) }
                }
            }
        if (directory == null) throw OcrException(OcrError.UNAVAILABLE)
        val corrupt =
            names.any { (language, file) ->
                !sha256(directory.resolve(file)).equals(EXPECTED_SHA256.getValue(language), ignoreCase = true)
            }
        if (corrupt) throw OcrException(OcrError.CORRUPT)
        return LoadedOcrAssets(directory, languages)
    }

    private fun sha256(file: Path): String =
        try {
            Files.newInputStream(file).use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(HASH_BUFFER_BYTES)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
                // Each byte becomes two lowercase hex digits, giving a 64-character string.
                digest.digest().joinToString("") { byte -> "%02x".format(byte) }
            }
        } catch (error: IOException) {
            // A read failure is reported as UNAVAILABLE, not CORRUPT, even after the file passed
            // the existence check.
            throw OcrException(OcrError.UNAVAILABLE, error)
        }

    companion object {
        const val MODEL_DIRECTORY = "tesseract"
        const val REVISION_DIRECTORY = "tessdata_fast-4.1.0"
        private const val HASH_BUFFER_BYTES = 64 * 1024

        /**
         * load treats any language missing from this map as unavailable.
         */
        val EXPECTED_SHA256 =
            mapOf(
                "eng" to "7d4322bd2a7749724879683fc3912cb542f19906c83bcc1a52132556427170b2",
            )

        /** Candidate directories in lookup order: packaged resources, working-directory assets, machine-wide and per-user app data. */
        fun defaultCandidates(appDataDirectory: AppDataDirectory): List<Path> =
            listOfNotNull(
                System.getProperty("compose.application.resources.dir")
                    ?.let { Path.of(it, "models", MODEL_DIRECTORY, REVISION_DIRECTORY) },
                Path.of("assets", "models", MODEL_DIRECTORY, REVISION_DIRECTORY),
                AppDataDirectory.machineWide()?.resolve("models")?.resolve(MODEL_DIRECTORY)?.resolve(REVISION_DIRECTORY),
                appDataDirectory.resolveLocal().resolve("models").resolve(MODEL_DIRECTORY).resolve(REVISION_DIRECTORY),
            )
    }
}
