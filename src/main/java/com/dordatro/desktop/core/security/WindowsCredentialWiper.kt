package com.dordatro.desktop.core.security

import com.dordatro.desktop.core.platform.ProcessBuilderRunner
import com.dordatro.desktop.core.platform.ProcessRunner
import java.io.IOException
import java.time.Duration

/**
 * Erases the secrets that [JavaKeyringSecretStore] keeps in the Windows Credential Manager.
 *
 * cmdkey deletes by exact target, so the list is read first and only the targets of [service] are
 * deleted. Listing and deleting repeat until no target is left, for at most [MAX_PASSES] passes.
 */
class WindowsCredentialWiper(
    private val service: String = JavaKeyringSecretStore.SERVICE_NAME,
    private val runner: ProcessRunner = ProcessBuilderRunner(),
    private val cmdkey: String = System.getenv("SystemRoot")
        ?.let { "$it\\System32\\cmdkey.exe" } ?: "cmdkey",
) : SecretStoreWiper {

    // Targets are picked by a prefix built from this name, so it must not be blank.
    init {
        require(service.isNotBlank()) { "a service name is required" }
    }

    override fun deleteAll(): Int {
        var removed = 0
        // Each pass lists afresh, so targets that still appear after a pass are deleted in the
        // next.
        repeat(MAX_PASSES) {
            val targets = try {
                val listing = runner.run(listOf(cmdkey, "/list"), TIMEOUT)
                if (!listing.succeeded) {
                    throw SecretStoreException("credential listing stopped with exit code ${listing.exitCode}")
                }
                targetsOf(listing.output)
            } catch (e: IOException) {
                throw SecretStoreException("credential sweep could not start", e)
            }
            // The sweep succeeds only when a listing shows no target of this service; removed sums
            // every pass.
            if (targets.isEmpty()) return removed

            for (target in targets) {
                val exitCode = try {
                    runner.run(listOf(cmdkey, "/delete:$target"), TIMEOUT).exitCode
                } catch (e: IOException) {
                    throw SecretStoreException("credential sweep could not start", e)
                }
                // One failed delete aborts the sweep, and the count so far is not returned.
                if (exitCode != 0) {
                    throw SecretStoreException("credential sweep stopped with exit code $exitCode")
                }
                removed++
            }
        }
        // Reached only when all passes still found targets.
        throw SecretStoreException("credential sweep did not finish after $MAX_PASSES passes")
    }

    /**
     * The delete targets of [listing] that belong to [service]: the text after [TARGET_MARKER] on
     * each line, kept when it starts with "<service>|" and names more than that prefix.
     */
    internal fun targetsOf(listing: String): List<String> {
        // The trailing "|" keeps service "app" from matching targets of "apps".
        val prefix = "$service|"
        return listing
            .lineSequence()
            .map { it.substringAfter(TARGET_MARKER, "").trim() }
            .filter { it.startsWith(prefix) && it.length > prefix.length }
            .distinct()
            .toList()
    }

    private companion object {
        const val TARGET_MARKER = "target="
        const val MAX_PASSES = 200
        val TIMEOUT: Duration = Duration.ofSeconds(10)
    }
}
