package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.settings.PiiModelVariant
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Locates and verifies the PII model payload — an ONNX token-classifier, its tokenizer, and the
 * `config.json` beside them.
 *
 * It hands back paths and stops there; building a session from them is left to the caller.
 */
class PiiModelAssets(
    private val candidateDirectories: List<Path>,
) {
    /**
     * Loads the model from the first candidate directory holding every required file.
     *
     * No such directory is [PiiModelError.UNAVAILABLE]; a file whose digest does not match its
     * pinned value is [PiiModelError.CORRUPT].
     */
    fun load(variant: PiiModelVariant): LoadedPiiModel {
        val modelFile = modelFileName(variant)
        val required = listOf(modelFile, TOKENIZER_FILE, CONFIG_FILE)
        // A directory holding only some of the three files is passed over, and a later candidate
        // with all of them still wins.
        val directory = candidateDirectories.firstOrNull { candidate ->
            required.all { Files.isRegularFile(candidate.resolve(it)) }
        } ?: throw PiiModelException(PiiModelError.UNAVAILABLE)

        // Digests are checked only in the chosen directory, so a mismatch there is CORRUPT with no
        // fallback to later candidates. getValue throws if a required name has no pinned digest.
        for (fileName in required) {
            val expected = EXPECTED_SHA256.getValue(fileName)
            // The computed digest is lowercase hex, and ignoreCase lets pinned values be written
            // in either case.
            if (!sha256(directory.resolve(fileName)).equals(expected, ignoreCase = true)) {
                throw PiiModelException(PiiModelError.CORRUPT)
            }
        }

        return LoadedPiiModel(
            variant = variant,
            modelPath = directory.resolve(modelFile),
            tokenizerPath = directory.resolve(TOKENIZER_FILE),
            labelsPath = directory.resolve(CONFIG_FILE),
        )
    }

    private fun sha256(file: Path): String =
        try {
            Files.newInputStream(file).use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(HASH_BUFFER_BYTES)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
                // Each of the 32 digest bytes becomes two hex digits, 64 characters in all. A
                // negative byte such as -1 formats as "ff".
                digest.digest().joinToString("") { "%02x".format(it) }
            }
        } catch (error: IOException) {
            // A read failure, such as a file removed after the existence check, counts as missing
            // rather than corrupt.
            throw PiiModelException(PiiModelError.UNAVAILABLE, error)
        }

    companion object {
        /** Sub-directory under the model root. */
        const val MODEL_DIRECTORY = "nym-small"
        const val REVISION_DIRECTORY = "4348999c"

        const val TOKENIZER_FILE = "tokenizer.json"
        const val CONFIG_FILE = "config.json"

        /** Digest-pinned per file. */
        val EXPECTED_SHA256: Map<String, String> = mapOf(
            "model.onnx" to "60c2ae1a5992e43d4022a29dcc81cc45250bdb08fd2ee472cfb4d8800bbe87aa",
            "model_int8.onnx" to "139006aea2cbd8e709d322f056232570de54661f624143be4893aaa387190286",
            TOKENIZER_FILE to "c299144e68dfec1dc536204a7ae3712710c5c6cade9269a83f5042250d47d8de",
            CONFIG_FILE to "3f07065571e22bb73eba28ddb1fae4509c0cf703762e3bfa7a6ab2111cf7cb88",
        )

        /**
         * Files are streamed through this buffer rather than read into memory whole.
         */
        private const val HASH_BUFFER_BYTES = 64 * 1024

        fun modelFileName(variant: PiiModelVariant): String =
            when (variant) {
                PiiModelVariant.INT8 -> "model_int8.onnx"
                PiiModelVariant.FP32 -> "model.onnx"
            }

        /** The places the payload can be, in the order they are tried. */
        fun defaultCandidates(appDataDirectory: AppDataDirectory): List<Path> {
            val suffix = listOf("models", "pii", MODEL_DIRECTORY, REVISION_DIRECTORY)
            // Builds root/models/pii/nym-small/4348999c, one segment per fold step.
            fun under(root: Path): Path = suffix.fold(root) { path, name -> path.resolve(name) }
            // listOfNotNull drops an unset resources property or an absent machine-wide location.
            // The remaining order is the search priority.
            return listOfNotNull(
                // The packaged app's resources directory, when the property is set.
                System.getProperty("compose.application.resources.dir")?.let { under(Path.of(it)) },
                // Relative to the working directory.
                under(Path.of("assets")),
                // The machine-wide install location.
                AppDataDirectory.machineWide()?.let { under(it) },
                // The local app-data directory.
                under(appDataDirectory.resolveLocal()),
            )
        }
    }
}
