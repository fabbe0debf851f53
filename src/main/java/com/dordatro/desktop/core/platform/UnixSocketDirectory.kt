package com.dordatro.desktop.core.platform

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Redirects JDK Unix-domain sockets on Windows to a hidden directory under the current user's home, unless the
 * property is already set.
 */
object UnixSocketDirectory {
    const val PROPERTY: String = "jdk.net.unixdomain.tmpdir"

    fun configure(osName: String = System.getProperty("os.name").orEmpty(), home: Path = Path.of(System.getProperty("user.home"))): Path? {
        // An explicit property always wins, and non-Windows systems keep the JDK default.
        if (!osName.lowercase().contains("win") || System.getProperty(PROPERTY) != null) return null
        val directory = home.resolve(FOLDER_NAME)
        return try {
            Files.createDirectories(directory)
            // Hiding is best-effort: if the attribute can't be set, the property is still set
            // below.
            runCatching { Files.setAttribute(directory, "dos:hidden", true) }
            // Set only after the directory exists, so the property never names a missing folder.
            System.setProperty(PROPERTY, directory.toString())
            directory
        } catch (_: IOException) {
            // Returning null leaves the property unset, so the JDK default location applies.
            null
        } catch (_: SecurityException) {
            null
        }
    }

    private const val FOLDER_NAME = ".dordatro"
}
