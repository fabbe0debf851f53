package com.dordatro.desktop.review

import ai.onnxruntime.OrtEnvironment
import com.dordatro.desktop.core.assets.AssetCatalog
import com.dordatro.desktop.core.assets.AssetPlatform
import com.dordatro.desktop.core.assets.AssetStore
import com.dordatro.desktop.core.embedding.Model2Vec
import com.dordatro.desktop.core.embedding.ModelAssets
import com.dordatro.desktop.core.logging.ConsoleLogger
import com.dordatro.desktop.core.ocr.OcrAssets
import com.dordatro.desktop.core.ocr.Tess4jOcrEngine
import com.dordatro.desktop.core.pii.OnnxTokenClassifier
import com.dordatro.desktop.core.pii.PiiLabelMap
import com.dordatro.desktop.core.pii.PiiModelAssets
import com.dordatro.desktop.core.platform.AppDataDirectory
import com.dordatro.desktop.core.settings.PiiConfig
import com.dordatro.desktop.core.settings.PiiModelVariant
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.sql.DriverManager
import java.time.Clock
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.jetbrains.skiko.Library
import org.sqlite.mc.SQLiteMCSqlCipherConfig
import kotlin.sequences.generateSequence
import kotlin.sequences.joinToString
import kotlin.sequences.mapNotNull
import kotlin.system.exitProcess

/**
 * Loads every native library the shipped app depends on and runs a real operation through
 * it, then exits non-zero if anything failed.
 *
 * It is deliberately not a unit test. It needs the packaged jars and the bundled natives,
 * which only exist inside an installed or `createDistributable` build. Run it the way a
 * customer runs the app.
 */
object NativeSmoke {

    private const val IDLE_RELEASE_SECONDS = 30L
    private const val ENGINE_TIMEOUT_SECONDS = 60L
    private const val OUTPUT_EXCERPT_CHARS = 200
    private const val DPI = 300

    @Suppress("ForbiddenMethodCall") // This is an interactive diagnostic, not application code.
    @JvmStatic
    fun main(args: Array<String>) {
        printHeader()

        // The map is eager, so every probe runs in list order before any line is printed.
        val outcomes = probes().map { probe -> probe to runProbe(probe) }

        for ((probe, outcome) in outcomes) {
            val (result, detail) = outcome
            // padEnd only pads and never truncates, so longer names push the later columns right.
            println("  ${result.name.padEnd(4)}  ${probe.name.padEnd(22)} ${probe.native.padEnd(28)} $detail")
        }

        exitProcess(report(outcomes.map { it.second.first }))
    }

    private class Probe(val name: String, val native: String, val run: () -> String)

    /**
     * The verdict a probe reaches. WARN means "passed, but only because this machine has a
     * library the installer does not ship", which is not the same answer as PASS.
     */
    private enum class Result { PASS, WARN, SKIP, FAIL }

    /**
     * Thrown by a probe that worked on this developer's machine but would not have worked
     * inside the installer. The message is the warning to show.
     */
    private class SystemNativeUsed(message: String) : Exception(message)

    /**
     * SystemNativeUsed must be caught before Throwable, or a WARN would be reported as FAIL.
     * Errors such as a failed native link are caught too, so one bad probe never stops the rest.
     */
    private fun runProbe(probe: Probe): Pair<Result, String> = try {
        Result.PASS to probe.run()
    } catch (missing: SystemNativeUsed) {
        Result.WARN to (missing.message ?: "")
    } catch (failure: Throwable) {
        // SKIP is decided only by message text, through isMissingAsset. Any other failure is a
        // FAIL.
        if (isMissingAsset(failure)) {
            Result.SKIP to "asset not staged: ${failure.message}"
        } else {
            Result.FAIL to "${failure::class.simpleName}: ${failure.message}"
        }
    }

    /** One probe per native library the app depends on. */
    private fun probes(): List<Probe> {
        // One logger and one app data directory are shared by every probe that needs them.
        val logger = ConsoleLogger()
        val appData = AppDataDirectory()
        return listOf(
            rendererProbe(),
            databaseProbe(),
            onnxProbe(),
            piiProbe(appData, logger),
            embeddingProbe(appData),
            ocrProbe(appData, logger),
            engineProbe(logger),
        )
    }

    /** The UI renderer. */
    private fun rendererProbe() = Probe("Compose renderer", "libskiko") {
        val directory = appDirectory() ?: error("compose.application.resources.dir is unset")
        // Point skiko at the natives beside the jars before loading it.
        System.setProperty("skiko.library.path", directory.absolutePath)
        Library.load()

        // Only names ending in .dylib or .dll match. A directory holding only other extensions
        // fails this probe even after a successful load.
        val loaded = directory
            .listFiles { file -> file.name.startsWith("libskiko-") || file.name.startsWith("skiko-") }
            .orEmpty()
            .firstOrNull { it.extension == "dylib" || it.extension == "dll" }
            ?: error("skiko loaded, but no skiko native sits beside the jars")

        "loaded ${loaded.name} (${loaded.length() / BYTES_PER_MB} MB) from the bundle"
    }

    /** SQLCipher. Proves the encrypted store actually runs. */
    private fun databaseProbe() = Probe("encrypted database", "libsqlitejdbc") {
        val file = Files.createTempFile("dordatro-smoke", ".db")
        // The temp file is removed so the driver creates the database itself under the cipher
        // settings, rather than opening an existing empty file.
        Files.deleteIfExists(file)

        val properties = SQLiteMCSqlCipherConfig.getV4Defaults()
            .withKey("smoke-test-key-not-a-secret")
            .build()
            .toProperties()

        DriverManager.getConnection("jdbc:sqlite:$file", properties).use { connection ->
            connection.createStatement().use { statement ->
                statement.execute("CREATE TABLE probe(id INTEGER PRIMARY KEY, body TEXT)")
                statement.execute("INSERT INTO probe(body) VALUES ('hello')")
                statement.executeQuery("SELECT count(*) FROM probe").use { rows ->
                    rows.next()
                    require(rows.getInt(1) == 1) { "row not readable back" }
                }
            }
        }
        Files.deleteIfExists(file)
        "created, wrote and read an encrypted database"
    }

    /** onnxruntime: the runtime itself, before any model is touched. */
    private fun onnxProbe() = Probe("ONNX Runtime", "libonnxruntime") {
        val environment = OrtEnvironment.getEnvironment()
        "environment opened, version ${environment.version}"
    }

    /** Token classification through the PII model. */
    private fun piiProbe(appData: AppDataDirectory, logger: ConsoleLogger) =
        Probe("PII model", "libonnxruntime (inference)") {
            val assets = PiiModelAssets(PiiModelAssets.defaultCandidates(appData))
                .load(PiiModelVariant.INT8)
            val labelMap = PiiLabelMap.load(assets.labelsPath, PiiConfig.DEFAULT_LABEL_MAP)

            OnnxTokenClassifier(
                model = assets,
                labelMap = labelMap,
                idleTimeout = Duration.ofSeconds(IDLE_RELEASE_SECONDS),
                clock = Clock.systemUTC(),
                logger = logger,
            ).use { classifier ->
                val spans = classifier.detect("Contact Priya Raman at the Chennai office on Monday.")
                // Asserted, not just run: a session that starts and produces nothing would
                // otherwise pass without any sign of the failure.
                require(spans.isNotEmpty()) {
                    "the session ran but found no entities in a sentence that contains two " +
                        "\u2014 the model is loading but producing nothing useful"
                }
                "ran inference, found ${spans.size} entities"
            }
        }

    /** Tokenizers-kotlin, through JNA. */
    private fun embeddingProbe(appData: AppDataDirectory) = Probe("embedding tokenizer", "libtokenizers") {
        val assets = ModelAssets(ModelAssets.defaultCandidates(appData)).load()
        Model2Vec(assets).use { model ->
            val vector = model.embed("Local-first knowledge stays on the device.")
            // The width must match what the model reports, and a non-zero vector is checked
            // separately below.
            require(vector.size == model.dimensions) { "wrong vector width ${vector.size}" }
            // An all-zero vector propagates without any exception, so it has to be asserted
            // explicitly.
            require(vector.any { it != 0.0f }) { "all-zero vector: the tokenizer produced no tokens" }
            "embedded one chunk into ${vector.size} dimensions"
        }
    }

    /** Tesseract from a packaged app. */
    private fun ocrProbe(appData: AppDataDirectory, logger: ConsoleLogger) = Probe("OCR", "libtesseract") {
        val assets = OcrAssets(OcrAssets.defaultCandidates(appData)).load(listOf("eng"))
        val engine = Tess4jOcrEngine(
            assets = assets,
            nativeDirectories = Tess4jOcrEngine.defaultNativeDirectories(),
            renderDpi = DPI,
            logger = logger,
        )

        val recognised = engine.recognize(renderedPage()).joinToString(" ") { it.text }
        // The match ignores case and needs only that one word, so a partly misread line still
        // passes if the word survives.
        require(recognised.contains("Dordatro", ignoreCase = true)) {
            "recognised '$recognised', which does not contain the word that was drawn"
        }

        // Whether it came from the bundle is asserted, not printed: a read that relied on a
        // system Tesseract would not work on a customer machine, so it is a WARN, not a PASS.
        if (bundledTesseract()) {
            "read '$recognised' using the bundled library"
        } else {
            throw SystemNativeUsed("read '$recognised', but libtesseract came from the system, not the bundle")
        }
    }

    /**
     * The local-AI engine. It is only bundled on Windows; elsewhere it is downloaded with
     * the model and this probe has nothing to run.
     */
    private fun engineProbe(logger: ConsoleLogger) = Probe("Local AI engine", "llama-server") {
        // A Windows platform with no engine in the catalog also takes the else branch and passes
        // with the "not bundled" message.
        val platform = AssetCatalog.currentPlatform()
        val engine = AssetCatalog.llamaEngine(platform)

        when {
            platform == AssetPlatform.WINDOWS && engine != null -> {
                // Resolve through the real store, which checks the files against their
                // pinned hashes, rather than merely finding a directory with the right name.
                val resources = System.getProperty("compose.application.resources.dir")
                    ?: error("compose.application.resources.dir is unset")
                // A fresh temp directory is used, so nothing installed earlier can satisfy the
                // lookup. Only the packaged resources directory is offered as a source.
                val assetDirectory = Files.createTempDirectory("dordatro-smoke-assets")
                val installed = AssetStore(
                    assetDirectory,
                    null,
                    listOf(Path.of(resources)),
                    Dispatchers.IO,
                    logger,
                )
                // runBlocking bridges the suspending lookup. A null result is turned into a
                // failure here.
                val directory = runBlocking { installed.installedDirectoryOf(engine) }
                    ?: error("the packaged engine is missing or does not match its pinned hashes")

                // --version is a real, cheap invocation of the binary, run with runtime/bin
                // prepended to the path.
                val binary = directory.resolve(engine.files.first().fileName)
                // This resolves runtime/bin two levels above the resources directory. If a parent
                // is missing, this is null, listOfNotNull drops it, and the search path stays
                // unchanged.
                val runtime = File(resources).parentFile?.parentFile?.resolve("runtime")?.resolve("bin")
                val process = ProcessBuilder(binary.toString(), "--version")
                    .redirectErrorStream(true)
                    .also { builder ->
                        val path = builder.environment()["Path"] ?: builder.environment()["PATH"].orEmpty()
                        builder.environment()["PATH"] =
                            listOfNotNull(runtime?.absolutePath, path).joinToString(File.pathSeparator)
                    }
                    .start()

                // The output is read to the end before waiting, so the child never stalls on a
                // full pipe while this thread sits in waitFor.
                val output = process.inputStream.bufferedReader().readText()
                // exitValue() is called only after this confirms the process ended, because it
                // throws while the process is still running.
                require(process.waitFor(ENGINE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    "llama-server --version did not exit"
                }
                require(process.exitValue() == 0) {
                    "llama-server --version exited ${process.exitValue()}: ${output.take(OUTPUT_EXCERPT_CHARS)}"
                }
                "verified ${engine.files.size} pinned files and ran ${binary.fileName} from the package"
            }
            else -> "not bundled on this OS; it is downloaded with the model"
        }
    }

    private fun printHeader() {
        println("SPEC-016 native smoke test")
        println("  java.home       = ${System.getProperty("java.home")}")
        println("  resources.dir   = ${System.getProperty("compose.application.resources.dir") ?: "(unset)"}")
        println("  os / arch       = ${System.getProperty("os.name")} ${System.getProperty("os.arch")}")
        println()
    }

    /** Prints the summary and returns the exit code: 1 if any probe failed, otherwise 0. */
    private fun report(results: List<Result>): Int {
        val failed = results.count { it == Result.FAIL }
        val skipped = results.count { it == Result.SKIP }
        val warned = results.count { it == Result.WARN }
        // Passed is whatever remains. For example, 7 probes with 1 failed, 1 skipped and 0 warned
        // gives 5 passed.
        val passed = results.size - failed - skipped - warned

        println()
        println("  $passed passed, $warned warned, $skipped skipped, $failed failed")
        if (warned > 0) {
            println()
            println("  A WARN means the probe only passed because this machine has a library the")
            println("  installer does not ship. On a customer machine that feature is unavailable.")
        }
        // Only FAIL changes the exit code. WARN and SKIP alone still return 0.
        if (failed > 0) {
            println()
            println("  A failure here means the packaged app is missing a native it needs. Check the")
            println("  stripForeignNatives rules in build.gradle.kts before shipping this build.")
            return 1
        }
        return 0
    }

    private const val BYTES_PER_MB = 1_048_576

    private const val PAGE_WIDTH = 900
    private const val PAGE_HEIGHT = 200
    private const val FONT_SIZE = 48
    private const val MARGIN = 40
    private const val BASELINE = 120

    /** Draws the line of text the OCR probe reads. */
    private fun renderedPage(): BufferedImage {
        // The page is 900 by 200 with black serif text at size 48, baseline 120, starting 40
        // pixels in, on solid white. The text fits well inside the page for a clean read at the
        // stated DPI.
        val image = BufferedImage(PAGE_WIDTH, PAGE_HEIGHT, BufferedImage.TYPE_INT_RGB)
        val canvas = image.createGraphics()
        canvas.color = Color.WHITE
        canvas.fillRect(0, 0, PAGE_WIDTH, PAGE_HEIGHT)
        canvas.color = Color.BLACK
        canvas.font = Font("Serif", Font.PLAIN, FONT_SIZE)
        canvas.drawString("Dordatro reads scanned pages", MARGIN, BASELINE)
        canvas.dispose()
        return image
    }

    /** The parent of the resources directory, or null when that property is unset. */
    private fun appDirectory(): File? =
        System.getProperty("compose.application.resources.dir")?.let { File(it).parentFile }

    private fun bundledTesseract(): Boolean {
        // When the property is unset, this returns false, so OCR run outside a package ends as
        // WARN even if the read succeeded.
        val resources = System.getProperty("compose.application.resources.dir") ?: return false
        val app = appDirectory()
        val inResources = Files.isDirectory(Path.of(resources, "natives", "tesseract"))
        // A loose libtesseract*.dll beside the jars also counts as bundled. When the app directory
        // is null, this check is false.
        val loose = app?.listFiles { f -> f.name.startsWith("libtesseract") && f.extension == "dll" }
            .orEmpty().isNotEmpty()
        return inResources || loose
    }

    /**
     * Whether this failure means an optional asset was never staged, rather than that a
     * library failed to load: some message in the cause chain says "unavailable".
     */
    private fun isMissingAsset(failure: Throwable): Boolean {
        // The sequence follows causes until one is null. The message of every level is joined, so
        // a wrapped "unavailable" deep in the chain still counts.
        val chain = generateSequence(failure) { it.cause }.mapNotNull { it.message }.joinToString(" ")
        return chain.contains("unavailable", ignoreCase = true)
    }
}
