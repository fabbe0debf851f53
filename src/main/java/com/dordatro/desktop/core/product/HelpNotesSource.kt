package com.dordatro.desktop.core.product

import com.dordatro.desktop.core.logging.Logger
import com.dordatro.desktop.core.settings.HelpNotesConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Resolves the help corpus for field notes: it serves a publisher-pushed
 * envelope when one is present and accepted, and leaves the bundled corpus in
 * place when not. Every outcome is one of two observable states: the current
 * corpus, and a structured log naming what happened. A failed fetch, a
 * rejected envelope, or a missing cache is never an error surfaced to the
 * person.
 */
class HelpNotesSource(
    private val bundled: HelpCorpus,
    private val bundle: HelpNotesBundle,
    private val cache: HelpNotesCache?,
    private val endpoint: HelpNotesEndpoint?,
    private val config: HelpNotesConfig,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /** The corpus the app answers from right now: field notes when held. */
    @Volatile
    var current: HelpCorpus = bundled
        private set

    /**
     * Installs the cached envelope if it exists and opens as accepted.
     * Synchronous and local-only. Otherwise the bundled corpus stays.
     */
    fun loadSaved() {
        // A disabled config skips the cache read entirely, so stale saved notes are never
        // installed.
        val saved = cache?.takeIf { config.enabled }?.read()
        // Verdict is null only when nothing was read (disabled config, no cache, or no saved
        // envelope), which falls to the else branch with the bundled corpus kept.
        when (val verdict = saved?.let(bundle::open)) {
            is HelpNotesVerdict.Accepted -> {
                current = verdict.corpus
                logger.info(
                    "help_notes_source",
                    "source" to "cache",
                    "revision" to verdict.revision,
                    "topics" to verdict.topicCount,
                )
            }
            else ->
                logger.info(
                    "help_notes_source",
                    "source" to "bundled",
                    "cache" to ((verdict as? HelpNotesVerdict.Rejected)?.code ?: "NONE".takeIf { saved == null }),
                )
        }
    }

    /**
     * Fetches once, verifies, and, only if both passed, makes the result
     * current and caches it. Returns whether new field notes were installed.
     * Verification runs on the IO dispatcher.
     */
    suspend fun refresh(): Boolean {
        val endpoint = endpoint ?: return false
        if (!config.enabled) return false

        val received = when (val download = endpoint.download()) {
            is HelpNotesDownload.Failed -> {
                logger.info("help_notes_fetch", "outcome" to download.code)
                return false
            }
            is HelpNotesDownload.Received -> download
        }

        // Opening verifies the envelope, which may be slow, so it runs on the IO dispatcher
        // instead of the caller's thread.
        val verdict = withContext(ioDispatcher) { bundle.open(received.envelope) }
        when (verdict) {
            is HelpNotesVerdict.Rejected -> {
                logger.warn("help_notes_fetch", "outcome" to "REJECTED_${verdict.code}")
                return false
            }
            is HelpNotesVerdict.Accepted -> {
                // Persist before making the envelope current. A failed write
                // is only logged; the new notes still become current.
                save(received.envelope)
                // Set only after the save attempt. The field is volatile, so readers on other
                // threads see either the old or the new corpus, never a partial one.
                current = verdict.corpus
                logger.info(
                    "help_notes_fetch",
                    "outcome" to "ACCEPTED",
                    "revision" to verdict.revision,
                    "topics" to verdict.topicCount,
                )
                return true
            }
        }
    }

    /**
     * Fetches once shortly after launch, then again on the coarse cadence.
     * Cancellation during either delay leaves the current corpus untouched.
     */
    fun start(scope: CoroutineScope): Job? {
        // Null means no job was started, so there is nothing for the caller to cancel.
        if (!config.enabled || endpoint == null) return null
        return scope.launch {
            // For example, launchDelaySeconds of 30 with checkIntervalHours of 6 gives fetches at
            // 30 seconds, then every 6 hours.
            delay(config.launchDelaySeconds.toDuration(DurationUnit.SECONDS))
            refresh()
            // Runs until the scope is cancelled; a false result from refresh does not stop the
            // loop.
            while (true) {
                delay(config.checkIntervalHours.toDuration(DurationUnit.HOURS))
                refresh()
            }
        }
    }

    private suspend fun save(envelope: ByteArray) {
        val cache = cache ?: return
        try {
            // Only IOException is absorbed here; any other exception from write propagates out of
            // refresh.
            withContext(ioDispatcher) { cache.write(envelope) }
        } catch (e: IOException) {
            // The freshly received notes still serve this session. Nothing
            // is surfaced.
            logger.warn("help_notes_cache_write_failed", "cause" to e::class.simpleName)
        }
    }
}
