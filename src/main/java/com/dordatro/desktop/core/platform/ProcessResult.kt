/*
 * Pairs a process's exit code with its captured output.
 */
package com.dordatro.desktop.core.platform

data class ProcessResult(val exitCode: Int, val output: String) {
    /**
     * Only exit code zero succeeds, so the timeout sentinel fails.
     */
    val succeeded: Boolean get() = exitCode == 0
}
