package com.dordatro.desktop.core.settings

import com.dordatro.desktop.core.logging.Logger
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Loads [AppConfig] from the bundled JSON resource, with an optional
 * override file.
 *
 * The bundled resource is the baseline; when [overrideFile] exists and
 * decodes, it replaces the bundled config as a whole.
 *
 * Parse failure is fail-soft: an unreadable or invalid override is
 * skipped (warn `config_override_unreadable` / `config_layer_invalid`),
 * an invalid bundled file falls back to [AppConfig.Default].
 *
 * After loading, each section runs its own `validate()`; an invalid
 * section takes its [AppConfig.Default] value instead of discarding the
 * whole config (warn `config_section_invalid` naming the section, layer
 * and error code).
 *
 * @param overrideFile override file, or null when there is none.
 */
class JsonAppConfigLoader(
    private val overrideFile: Path?,
    private val logger: Logger,
    private val resourcePath: String = RESOURCE_PATH,
) {
    /**
     * Unknown keys are ignored so that extra fields in either file do not fail the whole decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun load(): AppConfig {
        val bundled = decode(readResource(), "resource") ?: AppConfig.Default
        // An override path that is absent or is not a regular file, such as a directory, is
        // skipped without a warning.
        val override = overrideFile
            ?.takeIf { Files.isRegularFile(it) }
            ?.let { file ->
                val text = try {
                    // readString decodes as UTF-8. Malformed bytes throw a
                    // CharacterCodingException, which is an IOException, so they are logged as
                    // unreadable rather than invalid.
                    Files.readString(file)
                } catch (e: IOException) {
                    logger.warn("config_override_unreadable", "cause" to e::class.simpleName)
                    null
                }
                text?.let { decode(it, "override") }
            }
        // The override replaces the bundled config as a whole, with no merging by field. A missing
        // or undecodable override falls back to the bundled config, never to a mix of the two.
        val effective = override ?: bundled
        return validated(effective, if (override != null) "override" else "resource")
    }

    private fun readResource(): String? {
        val stream = JsonAppConfigLoader::class.java.getResourceAsStream(resourcePath)
        if (stream == null) {
            logger.warn("config_resource_missing")
            return null
        }
        // `use` closes the stream even if the read throws.
        return stream.use { it.readBytes().decodeToString() }
    }

    /**
     * Decodes one JSON layer; null on parse failure (logged). [layer]
     * names the source in the warn line.
     */
    private fun decode(text: String?, layer: String): AppConfig? {
        // A null here means a warning was already logged (missing resource or unreadable
        // override), so no second warn is added.
        if (text == null) return null
        return try {
            json.decodeFromString<AppConfig>(text)
        } catch (e: SerializationException) {
            logger.warn("config_layer_invalid", "layer" to layer, "cause" to e::class.simpleName)
            null
        } catch (e: IllegalArgumentException) {
            logger.warn("config_layer_invalid", "layer" to layer, "cause" to e::class.simpleName)
            null
        }
    }

    /**
     * Per-section fail-soft validation: each section that fails its own
     * `validate()` takes its shipped default; valid sections pass
     * through untouched.
     */
    private fun validated(config: AppConfig, layer: String): AppConfig {
        var out = config
        // Each section is checked on its own. A bad section is reset to the AppConfig.Default
        // section, not to the bundled file's section, even when the override layer is the one in
        // use.
        out.knowledge.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("knowledge", layer, errors)
                out = out.copy(knowledge = AppConfig.Default.knowledge)
            }
        }
        out.ingestion.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("ingestion", layer, errors)
                out = out.copy(ingestion = AppConfig.Default.ingestion)
            }
        }
        out.updates.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("updates", layer, errors)
                out = out.copy(updates = AppConfig.Default.updates)
            }
        }
        out.agent.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("agent", layer, errors)
                out = out.copy(agent = AppConfig.Default.agent)
            }
        }
        out.assets.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("assets", layer, errors)
                out = out.copy(assets = AppConfig.Default.assets)
            }
        }
        out.localLlm.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("localLlm", layer, errors)
                out = out.copy(localLlm = AppConfig.Default.localLlm)
            }
        }
        out.announcements.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("announcements", layer, errors)
                out = out.copy(announcements = AppConfig.Default.announcements)
            }
        }
        out.reporting.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("reporting", layer, errors)
                out = out.copy(reporting = AppConfig.Default.reporting)
            }
        }
        out.helpNotes.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("helpNotes", layer, errors)
                out = out.copy(helpNotes = AppConfig.Default.helpNotes)
            }
        }
        out.helpDocs.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("helpDocs", layer, errors)
                out = out.copy(helpDocs = AppConfig.Default.helpDocs)
            }
        }
        out.chatTips.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("chatTips", layer, errors)
                out = out.copy(chatTips = AppConfig.Default.chatTips)
            }
        }
        out.answerTables.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("answerTables", layer, errors)
                out = out.copy(answerTables = AppConfig.Default.answerTables)
            }
        }
        out.temporal.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("temporal", layer, errors)
                out = out.copy(temporal = AppConfig.Default.temporal)
            }
        }
        out.autoSync.validate().let { errors ->
            if (errors.isNotEmpty()) {
                logInvalid("autoSync", layer, errors)
                out = out.copy(autoSync = AppConfig.Default.autoSync)
            }
        }
        return out
    }

    private fun logInvalid(section: String, layer: String, errors: List<ConfigError>) {
        // One warn line is logged per error code, so a section with three errors produces three
        // lines.
        errors.forEach { error ->
            logger.warn(
                "config_section_invalid",
                "section" to section,
                "layer" to layer,
                "code" to error.code,
            )
        }
    }

    companion object {
        const val RESOURCE_PATH = "/config/dordatro-config.json"
        const val OVERRIDE_FILE_NAME = "dordatro-config.json"
    }
}
