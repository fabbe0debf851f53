/*
 * Keeps a GateState on disk as JSON. Load decodes the file and falls back to a default state if
 * the file is absent or cannot be read or parsed. Save writes a sibling temporary file and then
 * moves it over the target. I/O and decoding failures are logged by exception class name only, not
 * thrown.
 */
package com.dordatro.desktop.core.reporting

import com.dordatro.desktop.core.logging.Logger
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Persists [GateState] as JSON, atomically (write-to-temp, then rename). A missing, malformed,
 * or unreadable file yields a fresh [GateState] rather than a crash.
 */
class GateStateFile(
    private val file: Path,
    private val logger: Logger,
) {
    fun load(): GateState =
        try {
            // A missing file counts as a first run, so it yields a default state with no warning.
            if (Files.exists(file)) JSON.decodeFromString(Files.readString(file)) else GateState()
        } catch (e: IOException) {
            logger.warn("reporting_gate_state_unreadable", "cause" to e::class.simpleName)
            GateState()
        } catch (e: SerializationException) {
            logger.warn("reporting_gate_state_unreadable", "cause" to e::class.simpleName)
            GateState()
        }

    fun save(state: GateState) {
        try {
            Files.createDirectories(file.parent)
            // For state.json the new content goes first to state.json.tmp in the same directory.
            val temp = file.resolveSibling(file.fileName.toString() + ".tmp")
            Files.writeString(temp, JSON.encodeToString(state), StandardCharsets.UTF_8)
            // Readers see either the old content or the new content, never a partly written file.
            // If the move fails, the previous file stays in place.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: IOException) {
            logger.warn("reporting_gate_state_write_failed", "cause" to e::class.simpleName)
        }
    }

    private companion object {
        /**
         * Extra fields in the file are skipped rather than causing a fallback to the default
         * state.
         */
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
