/*
 * Produces a per-machine identifier: an OS hardware id is read through an external command, and
 * only its SHA-256 hex digest is returned. The OS name picks the command, the injected runner
 * executes it with a five-second timeout, and a parser extracts the id. The lazy property computes
 * this once and caches it, so repeated calls to current never rerun the command. An unmatched OS,
 * nonzero exit, missing match or thrown error all end as null.
 */
package com.dordatro.desktop.core.platform

import java.security.MessageDigest
import java.time.Duration

/**
 * JVM [MachineFingerprint]: SHA-256 of the OS hardware UUID (macOS IOPlatformUUID
 * via `ioreg`, Windows `MachineGuid`). Never returns the raw UUID — only its digest;
 * [current] is null whenever the id cannot be read, including on other systems.
 */
class DesktopMachineFingerprint(
    private val runner: ProcessRunner = ProcessBuilderRunner(),
    private val osName: String = System.getProperty("os.name").orEmpty(),
) : MachineFingerprint {

    private val value: String? by lazy {
        // A runner exception becomes null, and that null is cached, so a failed read is not
        // retried.
        runCatching { readRawMachineId() }
            .getOrNull()
            ?.let(::sha256Hex)
    }

    override fun current(): String? = value

    private fun readRawMachineId(): String? = when {
        osName.lowercase().contains("mac") -> parseIoreg(
            runner.run(
                listOf("/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice"),
                TIMEOUT,
            ),
        )
        osName.lowercase().contains("win") -> parseRegQuery(
            runner.run(
                listOf(
                    regExe(),
                    "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                    "/v",
                    "MachineGuid",
                ),
                TIMEOUT,
            ),
        )
        else -> null
    }

    private fun parseIoreg(result: ProcessResult): String? {
        if (result.exitCode != 0) return null
        val match = IOREG_UUID.find(result.output) ?: return null
        // A blank capture maps to null, so whitespace is never hashed as an id.
        return match.groupValues[1].trim().ifEmpty { null }
    }

    private fun parseRegQuery(result: ProcessResult): String? {
        if (result.exitCode != 0) return null
        val line = result.output.lineSequence().firstOrNull { it.contains("MachineGuid") } ?: return null
        // The id is taken as the last whitespace-separated token on the first line naming
        // MachineGuid.
        return line.trim().split(Regex("\\s+")).lastOrNull()?.ifEmpty { null }
    }

    /**
     * Uses the full path under SystemRoot when that variable is set; otherwise bare "reg" is
     * resolved through PATH.
     */
    private fun regExe(): String = System.getenv("SystemRoot")?.let { "$it\\System32\\reg.exe" } ?: "reg"

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    private companion object {
        val TIMEOUT: Duration = Duration.ofSeconds(5)
        val IOREG_UUID = Regex("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"")
    }
}
