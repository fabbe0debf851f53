package com.dordatro.desktop.core.ai.provider

import com.dordatro.desktop.core.logging.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Reads the shipped catalog (a classpath resource) and, optionally, an override file, into
 * an [AiProviders] registry. [overrideFile] is off unless set, and it is PARSED AS DATA and then
 * VALIDATED before it is used.
 *
 * Merge order:
 *  - base = the catalog read from the classpath resource;
 *  - if an override file is present and parses + validates, an entry with the SAME `id` REPLACES
 *    the matching shipped entry, entries with NEW ids are appended;
 *  - if the override is absent, unreadable or invalid → the shipped catalog is used as-is.
 *
 * Failure is NON-FATAL: a bad override is dropped (the shipped catalog is used instead),
 * a missing/corrupt shipped resource degrades to the built-in `custom` entry only, and every
 * mishap is logged as a structured key=value event.
 */
class AiProviderCatalogLoader(
    /** Override file; `null` = off. */
    private val overrideFile: Path?,
    private val logger: Logger,
    private val resourcePath: String = "/config/ai-providers.json",
) {
    /**
     * Unknown JSON keys are ignored, so extra fields in the resource or override do not reject the
     * layer.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun load(): AiProviders {
        val shippedBase = parse(readResource(), layer = "resource")
        // Both layers are read and validated independently; an override that is unset, not a
        // regular file or unreadable gives null and leaves the shipped layer alone.
        val overrideLayer = overrideFile?.let { readFile(it)?.let { text -> parse(text, layer = "override") } }

        // If neither layer contributed anything usable, fall back to the built-in single `custom` entry.
        val merged = when {
            shippedBase == null && overrideLayer == null -> return AiProviders.CustomOnly
            overrideLayer == null -> shippedBase
            shippedBase == null -> overrideLayer
            else -> merge(shippedBase, overrideLayer)
        } ?: return AiProviders.CustomOnly

        if (overrideLayer != null) {
            logger.info("ai_provider_catalog_override_used", "entries" to overrideLayer.providers.size)
        }
        // Problems reported by usable are logged without a layer, since they concern the merged
        // result.
        return AiProviders(merged.usable { logger.warn("ai_provider_catalog_invalid", "problem" to it) })
    }

    /** Override entries with the same id REPLACE the matching shipped entry; new ids are appended. */
    private fun merge(base: AiProviderCatalog, override: AiProviderCatalog): AiProviderCatalog {
        // If the override repeats an id, associateBy keeps the last one.
        val replacements = override.providers.associateBy { it.id }
        // Shipped order is kept and a replacement takes the shipped entry's position: base [a, b]
        // with override [b', c] gives [a, b', c].
        val merged = base.providers.map { replacements[it.id] ?: it }
        val additions = override.providers.filter { o -> base.providers.none { it.id == o.id } }
        return AiProviderCatalog(providers = merged + additions)
    }

    /**
     * Parse + fully validate one layer. Returns `null` when the text is absent, malformed, or
     * invalid. Every rejection is logged with the layer and the cause or problem.
     */
    private fun parse(text: String?, layer: String): AiProviderCatalog? {
        if (text == null) return null
        val catalog = try {
            json.decodeFromString(AiProviderCatalog.serializer(), text)
        } catch (e: SerializationException) {
            logger.warn(
                "ai_provider_catalog_unreadable", "layer" to layer,
                "cause" to e::class.simpleName,
            )
            return null
        } catch (e: IllegalArgumentException) {
            logger.warn(
                "ai_provider_catalog_unreadable", "layer" to layer,
                "cause" to e::class.simpleName,
            )
            return null
        }
        // One problem rejects the whole layer, not just the offending entry; every problem is
        // logged first.
        val problems = catalog.validate()
        if (problems.isNotEmpty()) {
            for (problem in problems) {
                logger.warn("ai_provider_catalog_invalid", "layer" to layer, "problem" to problem)
            }
            return null
        }
        if (layer == "override") {
            var unusable = false
            catalog.usable {
                logger.warn("ai_provider_catalog_invalid", "layer" to layer, "problem" to it)
                unusable = true
            }
            if (unusable) return null
        }
        return catalog
    }

    private fun readFile(file: Path): String? = try {
        // A missing path or a directory is treated as no override without a log line; readString
        // decodes UTF-8 and malformed bytes surface as an IOException.
        if (Files.isRegularFile(file)) Files.readString(file) else null
    } catch (e: IOException) {
        logger.warn("ai_provider_catalog_unreadable", "layer" to "override", "cause" to e::class.simpleName)
        null
    }

    private fun readResource(): String? {
        // The leading slash makes the path absolute on the classpath; use closes the stream.
        val text = AiProviderCatalogLoader::class.java.getResourceAsStream(resourcePath)
            ?.use { it.readBytes().decodeToString() }
        if (text == null) logger.warn("ai_provider_catalog_resource_missing")
        return text
    }

    companion object {
        /** The shipped catalog alone: no override layer. */
        fun shipped(): AiProviders = AiProviderCatalogLoader(overrideFile = null, logger = SilentLogger).load()
    }
}
