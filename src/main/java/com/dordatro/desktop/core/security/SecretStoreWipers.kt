/*
 * picks a wiper by a case-folded substring match on the os name, checking mac before win, and
 * returns null for any other platform.
 */
package com.dordatro.desktop.core.security

import com.dordatro.desktop.core.platform.ProcessBuilderRunner
import com.dordatro.desktop.core.platform.ProcessRunner
import java.util.Locale

/** selects a credential-store wiper for the current desktop platform. */
object SecretStoreWipers {
    fun forThisComputer(
        service: String = JavaKeyringSecretStore.SERVICE_NAME,
        osName: String = System.getProperty("os.name").orEmpty(),
        runner: ProcessRunner = ProcessBuilderRunner(),
    ): SecretStoreWiper? {
        // Locale.ROOT keeps the lowercasing independent of the user's locale, so the substring
        // checks behave the same everywhere.
        val os = osName.lowercase(Locale.ROOT)
        return when {
            os.contains("mac") -> MacKeychainWiper(service, runner)
            os.contains("win") -> WindowsCredentialWiper(service, runner)
            else -> null
        }
    }
}
