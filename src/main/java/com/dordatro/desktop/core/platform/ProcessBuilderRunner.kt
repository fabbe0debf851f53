package com.dordatro.desktop.core.platform

import java.io.BufferedReader
import java.io.InputStreamReader
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * [java.lang.ProcessBuilder]-backed [ProcessRunner]. stderr is merged into stdout so one read pass captures
 * everything.
 */
class ProcessBuilderRunner : ProcessRunner {

    override fun run(command: List<String>, timeout: Duration): ProcessResult {
        // Merging stderr into stdout lets one reader drain both; a separate, unread stderr pipe
        // could fill and block the child.
        val process = ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        val captured = StringBuilder()
        // Drain stdout on a background thread so output flows concurrently: waiting for exit on THIS thread
        // lets the pipe fill and the child dead-lock against us.
        val drainer = thread(name = "dordatro-process-drain", isDaemon = true) {
            process.inputStream.bufferedReader().use { reader ->
                val buffer = CharArray(DRAIN_CHUNK_CHARS)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    // Keep filling the pipe even past the cap so the child never blocks writing diagnostics.
                    if (captured.length < MAX_OUTPUT_CHARS) {
                        // The cap is checked before each append, so output can overshoot by under
                        // one chunk: at most 65,535 + 4,096 = 69,631 chars.
                        captured.appendRange(buffer, 0, read)
                    }
                }
            }
        }
        val exited = process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)
        if (!exited) {
            process.destroyForcibly()
            // A timed-out run still returns whatever was captured up to the kill.
            return ProcessResult(exitCode = ProcessRunner.TIMEOUT_EXIT_CODE, output = captured.toString())
        }
        // Bounded join: a grandchild that inherited the stdout FD can keep the pipe open after the parent exits,
        // so don't block forever on it.
        drainer.join(DRAIN_JOIN_MILLIS)
        return ProcessResult(exitCode = process.exitValue(), output = captured.toString())
    }

    override fun startDetached(command: List<String>) {
        // Output is discarded, not piped, because nothing reads it here and a full pipe would
        // stall the child.
        ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
    }

    private companion object {
        const val MAX_OUTPUT_CHARS = 64 * 1024
        const val DRAIN_CHUNK_CHARS = 4 * 1024
        const val DRAIN_JOIN_MILLIS = 2_000L
    }
}
