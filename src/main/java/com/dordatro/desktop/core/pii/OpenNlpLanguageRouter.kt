/*
 * Detects the language of sample text with an OpenNLP model and reports it as a two-letter code. A
 * caller obtains the model through verifiedModel, which finds the file on disk and checks its
 * hash, then passes it to the constructor. detect joins and truncates the samples, runs the shared
 * detector under a lock, and maps the result through TWO_LETTER.
 */
package com.dordatro.desktop.core.pii

import com.dordatro.desktop.core.platform.AppDataDirectory
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Locale
import opennlp.tools.langdetect.LanguageDetectorME
import opennlp.tools.langdetect.LanguageDetectorModel

/**
 * [LanguageRouter] over Apache OpenNLP's language detector. OpenNLP names languages by ISO 639-3
 * code; they are reported here by their ISO 639-1 code, as the rest of the app names them, and
 * [isSupported] answers for the [supported] codes.
 */
class OpenNlpLanguageRouter(
    model: LanguageDetectorModel,
    private val supported: Set<String>,
) : LanguageRouter {
    private val detector = LanguageDetectorME(model)

    override fun detect(sampleTexts: List<String>): DetectedLanguage? {
        val sample = sampleTexts.joinToString("\n").take(MAX_SAMPLE_CHARS)
        if (sample.isBlank()) return null
        // Calls on the one shared detector are serialized by locking on it, so concurrent detect
        // calls wait their turn.
        val best = synchronized(detector) { detector.predictLanguage(sample) } ?: return null
        // A language with no two-letter mapping yields null rather than its three-letter code;
        // `cmn` becomes `zh`, but an unmapped code is dropped.
        val code = TWO_LETTER[best.lang] ?: return null
        return DetectedLanguage(code, best.confidence)
    }

    /**
     * Only the argument is lowercased, so an entry in supported matches only if it is itself
     * lowercase.
     */
    override fun isSupported(code: String): Boolean = code.lowercase() in supported

    companion object {
        const val MODEL_DIRECTORY = "opennlp-langdetect"
        const val REVISION_DIRECTORY = "1.8.3"
        const val MODEL_FILE = "langdetect-183.bin"

        /** Pinned SHA-256 of [MODEL_FILE] (the same pin the asset catalog downloads against). */
        const val EXPECTED_SHA256 = "2ddf585fac2e02a9dcfb9a4a9cc9417562eaac351be2efb506a2eaa87f19e9d4"

        private const val MAX_SAMPLE_CHARS = 10_000
        private const val HASH_BUFFER_BYTES = 64 * 1024

        /** ISO 639-3 → ISO 639-1; the model names Mandarin `cmn`. */
        private val TWO_LETTER: Map<String, String> =
            Locale.getISOLanguages().associateBy { Locale(it).isO3Language } + ("cmn" to "zh")

        /**
         * The installed language model, or null when no candidate directory holds [MODEL_FILE]
         * or the file doesn't match [EXPECTED_SHA256]. Candidates, in order: the packaged app's
         * resources, `assets` under the working directory, the machine-wide and the per-user
         * app data folders, each under `models/opennlp-langdetect/1.8.3`.
         */
        fun verifiedModel(appData: AppDataDirectory): LanguageDetectorModel? {
            val suffix = listOf("models", MODEL_DIRECTORY, REVISION_DIRECTORY, MODEL_FILE)
            fun under(root: Path): Path = suffix.fold(root) { path, name -> path.resolve(name) }
            val file = listOfNotNull(
                System.getProperty("compose.application.resources.dir")?.let { under(Path.of(it)) },
                under(Path.of("assets")),
                AppDataDirectory.machineWide()?.let { under(it) },
                under(appData.resolveLocal()),
            ).firstOrNull { Files.isRegularFile(it) } ?: return null
            return try {
                // The first existing candidate is hashed before it is parsed; a mismatch returns
                // null, and later candidates are not tried.
                if (!sha256(file).equals(EXPECTED_SHA256, ignoreCase = true)) return null
                Files.newInputStream(file).use { LanguageDetectorModel(it) }
            } catch (_: IOException) {
                // Read failures during hashing or model loading also give null instead of an
                // exception.
                null
            }
        }

        private fun sha256(file: Path): String {
            val digest = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(file).use { input ->
                val buffer = ByteArray(HASH_BUFFER_BYTES)
                while (true) {
                    // Reading in 64 KiB chunks keeps memory use flat for large files; read returns
                    // -1 at the end of the stream.
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // Each byte is formatted as two lowercase hex digits, so the 32-byte digest becomes a
            // 64-character string.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
