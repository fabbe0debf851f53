package com.dordatro.desktop.core.platform

import java.util.Locale

/**
 * Process-memory probe using built-in operating-system utilities.
 *
 * Linux and macOS return resident-set size from `ps`. Windows parses `tasklist`'s working-set value.
 * Every command failure returns null.
 */
class CommandLineProcessMemoryProbe(
        private val isWindows: Boolean =
                System.getProperty("os.name").lowercase(Locale.ROOT).contains("win"),
        private val run: (List<String>) -> String? = ::readCommandOutput,
) : ProcessMemoryProbe {
    override fun residentSetBytes(pid: Long): Long? = runCatching {
        if (isWindows) {
            parseTasklistCsv(run(listOf("tasklist", "/FI", "PID eq $pid", "/FO", "CSV", "/NH")))
        } else {
            // `rss=` drops the header and ps reports KiB, so "20480" becomes 20,971,520 bytes.
            run(listOf("ps", "-o", "rss=", "-p", pid.toString()))?.trim()?.toLongOrNull()?.times(KIB)
        }
    }.getOrNull()

    companion object {
        private const val KIB = 1024L

        /** Reads the last CSV field of the first quoted row (e.g. `"12,345 K"`) as bytes. */
        fun parseTasklistCsv(output: String?): Long? {
            // Output with no quoted row, such as a plain message line, yields null.
            val row = output?.lineSequence()?.firstOrNull { it.startsWith("\"") } ?: return null
            val memoryField =
                    row.substringAfterLast("\",\"").trim().trimEnd('"')
            return memoryField.filter(Char::isDigit).toLongOrNull()?.times(KIB)
        }

        private fun readCommandOutput(command: List<String>): String? = runCatching {
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            // The output is read to the end before waitFor so the child never stalls on a full
            // pipe.
            val output = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            output
        }.getOrNull()
    }
}
