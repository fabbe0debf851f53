/*
 * removes keychain entries for the service one at a time by running the security tool's
 * delete-generic-password command, repeating until the tool reports no match. deleteAll owns the
 * whole loop, and any unexpected outcome ends the sweep with a SecretStoreException.
 */
package com.dordatro.desktop.core.security

import com.dordatro.desktop.core.platform.ProcessBuilderRunner
import com.dordatro.desktop.core.platform.ProcessRunner
import java.io.IOException
import java.time.Duration

/** wipes macOS generic password entries matching one service exactly. */
class MacKeychainWiper(
    private val service: String = JavaKeyringSecretStore.SERVICE_NAME,
    private val runner: ProcessRunner = ProcessBuilderRunner(),
) : SecretStoreWiper {

    init {
        require(service.isNotBlank()) { "a service name is required" }
    }

    override fun deleteAll(): Int {
        repeat(MAX_ENTRIES) { attempt ->
            val result = try {
                runner.run(
                    listOf(SECURITY, "delete-generic-password", "-s", service),
                    TIMEOUT,
                )
            } catch (error: IOException) {
                throw SecretStoreException("keychain sweep could not start", error)
            }
            when (result.exitCode) {
                0 -> {
                    // a zero exit alone is not taken as proof: the output must name this exact
                    // service, or the sweep stops.
                    val touchedService = String.format(SERVICE_LINE, service)
                    if (!result.output.contains(touchedService)) {
                        throw SecretStoreException("keychain sweep removed an entry it could not confirm")
                    }
                }
                // attempt counts earlier successful deletions, so with two matching entries runs 0
                // and 1 delete, run 2 gets NOT_FOUND, and 2 is returned.
                NOT_FOUND -> return attempt
                else -> throw SecretStoreException("keychain sweep stopped with exit code ${result.exitCode}")
            }
        }
        // reached only after MAX_ENTRIES deletions in a row with entries still left.
        throw SecretStoreException("keychain sweep did not finish after $MAX_ENTRIES entries")
    }

    private companion object {
        const val SECURITY = "/usr/bin/security"
        const val SERVICE_LINE = "\"svce\"<blob>=\"%s\""
        const val NOT_FOUND = 44
        const val MAX_ENTRIES = 5_000
        val TIMEOUT: Duration = Duration.ofSeconds(10)
    }
}
