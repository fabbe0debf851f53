package com.dordatro.desktop.core.ai.local

import com.dordatro.desktop.core.logging.Logger

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * The highest-precedence layer wins wholesale: a usable override replaces the shipped list
 * entirely. A file that will not parse falls through to the shipped list.
 */
class LocalModelCatalogLoader(

    /** An override file to read instead of the resource, or `null` for none. */
    private val overrideFile: Path?,

    private val logger: Logger,

    private val resourcePath: String = LocalModelCatalog.RESOURCE_PATH
) {

    /** Unknown keys are tolerated. */
    private val json = Json { ignoreUnknownKeys = true }

    /** The override if usable, else the shipped list, else an empty catalog. */
    fun load(): LocalModelCatalog {
        // A missing, unreadable or invalid override falls through to the resource. Only a missing
        // override does so without a warning.
        overrideFile?.let { file -> readFile(file) }?.let { contents ->
            parse(contents, "override")?.let { usable ->
                logger.info("local_model_catalog_override_used", "models" to usable.models.size)
                return usable
            }
        }

        // The empty fallback is returned without validation, so callers must cope with having no
        // models.
        return parse(readResource(), "resource") ?: LocalModelCatalog()
    }

    /** A warning, then `null` — the caller decides whether there is anything to fall back on. */
    private fun parse(text: String?, layer: String): LocalModelCatalog? {
        if (text == null) return null

        val parsed = try {
            json.decodeFromString(LocalModelCatalog.serializer(), text)
        } catch (cause: SerializationException) {
            // Only the exception's class name is logged, not its message.
            logger.warn("local_model_catalog_unreadable", "layer" to layer, "cause" to cause::class.simpleName)
            return null
        } catch (cause: IllegalArgumentException) {
            logger.warn("local_model_catalog_unreadable", "layer" to layer, "cause" to cause::class.simpleName)
            return null
        }

        // A catalog that parses but fails validation is rejected just like an unreadable one,
        // after every problem is logged.
        val problems = parsed.validate()

        if (problems.isNotEmpty()) {
            problems.forEach { problem ->
                logger.warn("local_model_catalog_invalid", "layer" to layer, "problem" to problem)
            }

            return null
        }

        return parsed
    }

    /** The whole file, or `null` if it is not a regular file or cannot be read. */
    private fun readFile(file: Path): String? {
        return try {
            if (Files.isRegularFile(file)) Files.readString(file) else null
        } catch (cause: IOException) {
            logger.warn("local_model_catalog_unreadable", "layer" to "override", "cause" to cause::class.simpleName)
            null
        }
    }

    /** The shipped resource as text, or `null` with a warning if it is missing. */
    private fun readResource(): String? {
        val stream = LocalModelCatalogLoader::class.java.getResourceAsStream(resourcePath)

        return if (stream != null) {
            // The bytes are decoded as UTF-8, and `use` closes the stream.
            stream.use { input -> input.readBytes().decodeToString() }
        } else {
            logger.warn("local_model_catalog_resource_missing")
            null
        }
    }
}
