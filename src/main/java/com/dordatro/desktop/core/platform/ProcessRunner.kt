package com.dordatro.desktop.core.platform

import java.io.IOException
import java.time.Duration

/**
 * Runs an external process and returns its combined output. An injectable seam so callers that shell out are
 * decidable in tests without real binaries.
 */
interface ProcessRunner {
    /**
     * Runs [command] and blocks until it exits. A process still running after [timeout] is destroyed (the result's
     * [ProcessResult.exitCode] is [TIMEOUT_EXIT_CODE] and `succeeded` is false), so a wedged child can't hang the
     * caller. Throws [IOException] if the command can't be launched.
     */
    @Throws(IOException::class)
    fun run(command: List<String>, timeout: Duration): ProcessResult

    /**
     * Launches [command] and **does not wait** for it to exit — the caller keeps running. Throws [IOException] if
     * it can't be launched.
     */
    @Throws(IOException::class)
    fun startDetached(command: List<String>)

    /**
     * On Windows a child can itself exit with -1, so the exit code alone doesn't prove a timeout.
     */
    companion object {
        /** Sentinel [ProcessResult.exitCode] when a process was killed for exceeding its timeout. */
        const val TIMEOUT_EXIT_CODE: Int = -1
    }
}
