package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.ChatTipsConfig
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * How the chat screen's welcome tips are obtained, in order of precedence:
 *
 * 1. the last downloaded copy, if one was saved;
 * 2. the bundle packaged in the release.
 *
 * A downloaded file is treated like any other remote content: it is size-capped and parsed
 * before it is believed, and a malformed one is **ignored** — it can never replace a working
 * set of tips with a broken one.
 */
public class ChatTipsSource(
    bundled: List<ChatTip>,
    private val savedFile: Path?,
    private val endpoint: ChatTipsEndpoint?,
    private val config: ChatTipsConfig,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    bundledJobs: List<JobPrompt> = emptyList(),
) {
    private val tips = MutableStateFlow(bundled)

    public val current: StateFlow<List<ChatTip>> = tips.asStateFlow()

    private val jobPrompts = MutableStateFlow(bundledJobs)

    /** The job prompts of the latest adopted file, or the bundled ones. */
    public val jobs: StateFlow<List<JobPrompt>> = jobPrompts.asStateFlow()

    /** Prefers the saved download over whatever is currently shown, when it is usable. */
    public fun loadSaved() {
        // With tips disabled the saved copy is not read, and the constructor's bundle stays.
        val saved = savedFile?.takeIf { config.enabled }?.let(::readCapped)
            ?.let(ChatTipsFormat::parseFile)
        if (saved != null) take(saved)
        logger.info("chat_tips_source", "source" to (if (saved != null) "saved" else "bundled"), "count" to tips.value.size)
    }

    /**
     * One refresh. Returns whether a valid update was adopted.
     *
     * A refusal keeps whatever is already on screen, which is the bundle at worst.
     */
    public suspend fun refresh(): Boolean {
        val endpoint = endpoint?.takeIf { config.enabled } ?: return false
        val downloaded = endpoint.download()
        val content = downloaded
            ?.takeIf { it.size <= config.maxBytes }
            ?.let(ChatTipsFormat::parseFile)
        // A null download is UNAVAILABLE; bytes over the cap or failing to parse are REFUSED.
        // Either way the shown tips stay.
        if (content == null || downloaded == null) {
            logger.info("chat_tips_fetch", "outcome" to if (downloaded == null) "UNAVAILABLE" else "REFUSED")
            return false
        }

        // Adopted before saving, so a failed write still leaves the new tips on screen. Only bytes
        // that parsed ever reach the saved file.
        take(content)
        save(downloaded)
        logger.info("chat_tips_fetch", "outcome" to "ACCEPTED", "count" to content.tips.size)
        return true
    }

    private fun take(content: ChatTipsContent) {
        tips.value = content.tips
        // A file without a `jobs` section is still a valid tips file; it must not empty a
        // set of job prompts that shipped with the app.
        content.jobs?.let { jobPrompts.value = it }
    }

    /**
     * Runs for the process lifetime: the first pass after the configured launch delay, then
     * every configured check interval. Cancelling [scope] is the shutdown.
     */
    public fun start(scope: CoroutineScope): Job? {
        // Null means no refresh loop was started.
        if (!config.enabled || endpoint == null) return null
        return scope.launch {
            delay(config.launchDelaySeconds.toDuration(DurationUnit.SECONDS))
            while (true) {
                refresh()
                // A refused or unavailable refresh waits the same full interval before the next
                // try.
                delay(config.checkIntervalHours.toDuration(DurationUnit.HOURS))
            }
        }
    }

    /** Reads [file] only within the configured size cap; oversized or unreadable is treated as absent. */
    private fun readCapped(file: Path): ByteArray? =
        try {
            // The size is checked before reading so an oversized file is never loaded into memory.
            // A failing size check or read counts as no file.
            file.takeIf { Files.isRegularFile(it) }
                ?.takeIf { Files.size(it) <= config.maxBytes }
                ?.let(Files::readAllBytes)
        } catch (_: IOException) {
            null
        }

    private suspend fun save(bytes: ByteArray) {
        val target = savedFile ?: return
        try {
            withContext(ioDispatcher) {
                Files.createDirectories(target.parent)
                // The temporary file sits beside the target so the atomic move stays within one
                // directory. A reader then sees either the old file or the whole new one.
                val temporary = Files.createTempFile(target.parent, target.fileName.toString(), ".tmp")
                try {
                    Files.write(temporary, bytes)
                    Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } finally {
                    // After a successful move this finds nothing; after a failed write or move it
                    // removes the leftover.
                    Files.deleteIfExists(temporary)
                }
            }
        } catch (e: IOException) {
            // Keep the tips on screen; the next refresh can try the disk again.
            logger.warn("chat_tips_save_failed", "cause" to e::class.simpleName)
        }
    }

    public companion object {
        /** The tips shipped inside the release. */
        public const val RESOURCE: String = "/config/chat-tips.json"

        /** Subdirectory of the saved download. */
        public const val DIRECTORY: String = "tips"

        /** Saved-copy filename. */
        public const val FILE_NAME: String = "chat-tips.json"

        /**
         * A missing resource yields an empty list rather than failing.
         */
        public fun loadBundled(): List<ChatTip> =
            ChatTipsSource::class.java.getResourceAsStream(RESOURCE)
                ?.use { ChatTipsFormat.parse(it.readBytes()) }
                .orEmpty()

        /** The packaged job prompts. */
        public fun loadBundledJobs(): List<JobPrompt> =
            ChatTipsSource::class.java.getResourceAsStream(RESOURCE)
                ?.use { ChatTipsFormat.parseFile(it.readBytes())?.jobs }
                .orEmpty()

        /** A deterministic sample of [count] tips for [seed]. */
        public fun pick(tips: List<ChatTip>, seed: Long, count: Int = 3): List<ChatTip> =
            tips.shuffled(Random(seed)).take(count)
    }
}
