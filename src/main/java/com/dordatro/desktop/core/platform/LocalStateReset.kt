/*
 * Wipes the app's local state in two phases across two launches. request writes an ISO instant
 * into a marker in the first data folder. On the next start, runIfPending reads that marker,
 * deletes it and judges its age before removing anything. A run first asks the wiper to delete the
 * saved secrets, then deletes each top-level data-folder entry not in KEPT, and returns the counts
 * or the step that stopped it.
 */
package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.security.SecretStoreWiper
import com.dordatro.desktop.core.security.SecretStoreWipers
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * The developer reset of everything Dordatro saved on this computer, offered only when running from
 * source ([allowed]).
 *
 * [request] only arms the reset; the app then quits, and the next start applies it through
 * [runIfPending] before anything reads the data folders, if that start comes within [MAX_WAIT]. The
 * reset removes the saved secrets (sessions and API keys) and every entry of the data folders except
 * the downloaded models and engines.
 */
class LocalStateReset(
    private val dataDirectories: List<Path> = AppDataDirectory().let { listOf(it.resolve(), it.resolveLocal()).distinct() },
    private val wiper: SecretStoreWiper? = SecretStoreWipers.forThisComputer(),
    private val packaged: Boolean = System.getProperty("jpackage.app-path") != null,
    private val clock: Clock = Clock.systemUTC(),
) {
    /** What the start-up pass did. */
    sealed interface Outcome {
        /** No reset was armed. */
        data object NotRequested : Outcome

        /** A reset was armed but is too old, unreadable, or this build may not reset; nothing was removed. */
        data object Ignored : Outcome

        /** The reset ran: [secrets] saved secrets and [entries] data-folder entries were removed. */
        data class Done(val secrets: Int, val entries: Int) : Outcome

        /** The reset stopped at [step]. */
        data class Failed(val step: Step) : Outcome
    }

    /** The steps of a reset, in order. */
    enum class Step { SECRETS, FILES }

    /** Whether this build may reset: only a build running from source. */
    val allowed: Boolean get() = !packaged

    // The mark lives in the first folder, so dataDirectories must not be empty. It is deleted
    // before the folders are emptied, so it is never counted among the removed entries.
    private val marker: Path get() = dataDirectories.first().resolve(MARKER_NAME)

    /** Arms the reset for the next start. Throws when it cannot be armed, or when not [allowed]. */
    fun request() {
        check(allowed) { "local state reset is not allowed in a packaged build" }
        // Creates the folder when it is missing; a second request overwrites the time and so
        // restarts the wait.
        Files.createDirectories(marker.parent)
        Files.writeString(marker, clock.instant().toString())
    }

    /** Applies an armed reset, if any; the mark is used up either way. */
    fun runIfPending(): Outcome {
        if (!Files.exists(marker)) return Outcome.NotRequested
        // A mark that cannot be read or parsed gives null and so ends as Ignored.
        val requestedAt = runCatching { Instant.parse(Files.readString(marker).trim()) }.getOrNull()
        // Deleting before any check means a stale, unreadable or refused mark can never fire on a
        // later start.
        Files.deleteIfExists(marker)
        val age = requestedAt?.let { Duration.between(it, clock.instant()) }
        // A negative age, from a clock set back, is refused. For a mark written at 10:00, a start
        // at 10:29 runs the reset and a start at 10:31 is Ignored.
        if (!allowed || age == null || age.isNegative || age > MAX_WAIT) return Outcome.Ignored
        val secrets = try {
            // With no wiper for this computer, zero secrets are counted. Any exception returns
            // here, before any file is touched.
            wiper?.deleteAll() ?: 0
        } catch (e: Exception) {
            return Outcome.Failed(Step.SECRETS)
        }
        val entries = try {
            // Missing folders are skipped, and only top-level names are matched against KEPT. A
            // failed delete throws, so the entries already removed stay gone while Failed(FILES)
            // is returned.
            dataDirectories.filter(Files::isDirectory).sumOf { directory ->
                directory.listDirectoryEntries()
                    .filter { it.name !in KEPT }
                    .onEach { it.toFile().deleteRecursively() || throw IOException("could not delete ${it.name}") }
                    .size
            }
        } catch (e: IOException) {
            return Outcome.Failed(Step.FILES)
        }
        return Outcome.Done(secrets, entries)
    }

    companion object {
        /** An armed reset older than this is ignored. */
        val MAX_WAIT: Duration = Duration.ofMinutes(30)

        private const val MARKER_NAME = "reset-requested"

        /** The downloaded AI models and engines stay. */
        private val KEPT = setOf("models", "natives")

        fun forThisComputer(): LocalStateReset = LocalStateReset()
    }
}
