package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.product.BackendEnvironment
import java.nio.file.Files
import java.nio.file.Path

/**
 * Resolves (and creates) the application's local data folder for the current operating
 * system. By default the top-level name is the configured backend environment's state folder.
 *
 *  - macOS:   ~/Library/Application Support/<app>
 *  - Windows: %APPDATA%\<app>
 *  - Linux:   ${XDG_DATA_HOME:-~/.local/share}/<app>
 */
class AppDataDirectory(
    private val appDirectoryName: String = APP_DIRECTORY_NAME,
) {
    fun resolve(): Path {
        val home = Path.of(System.getProperty("user.home"))
        val os = System.getProperty("os.name").lowercase()
        // Any os.name containing neither "mac" nor "win" falls through to the XDG branch, so
        // unknown systems get the Linux layout.
        val base = when {
            os.contains("mac") ->
                home.resolve("Library").resolve("Application Support")

            // An unset APPDATA falls back to the usual roaming folder under the home directory.
            os.contains("win") ->
                System.getenv("APPDATA")?.let { Path.of(it) }
                    ?: home.resolve("AppData").resolve("Roaming")

            else ->
                System.getenv("XDG_DATA_HOME")?.let { Path.of(it) }
                    ?: home.resolve(".local").resolve("share")
        }
        // createDirectories also makes missing parents and succeeds when the folder already
        // exists, so every call returns an existing directory.
        return Files.createDirectories(base.resolve(appDirectoryName))
    }

    /**
     * The per-user LOCAL profile root — `%LOCALAPPDATA%\<app>` on Windows, the roaming
     * root ([resolve]) on other systems.
     */
    fun resolveLocal(): Path {
        val os = System.getProperty("os.name").lowercase()
        // Off Windows the local and roaming roots are the same directory, created through resolve.
        if (!os.contains("win")) return resolve()
        val base = System.getenv("LOCALAPPDATA")?.let { Path.of(it) }
            ?: Path.of(System.getProperty("user.home"))
                .resolve("AppData").resolve("Local")
        return Files.createDirectories(base.resolve(appDirectoryName))
    }

    companion object {
        /**
         * The top-level per-user data folder name — the configured backend environment's
         * state folder.
         */
        val APP_DIRECTORY_NAME: String get() = BackendEnvironment.current.localStateName

        /**
         * The MACHINE-wide (not per-user) shared data root for the current OS —
         * `/Library/Application Support/<app>` (mac), `%ProgramData%\<app>` (win),
         * `/usr/local/share/<app>` (others). Unlike [resolve] it does NOT create the
         * directory: it only returns a path that ALREADY exists, else `null`.
         */
        fun machineWide(
            appDirectoryName: String = APP_DIRECTORY_NAME,
        ): Path? {
            val os = System.getProperty("os.name").lowercase()
            val base = when {
                os.contains("mac") ->
                    Path.of("/Library/Application Support")

                // Without ProgramData there is no fallback, and the whole lookup yields null.
                os.contains("win") ->
                    System.getenv("ProgramData")?.let { Path.of(it) } ?: return null

                else -> Path.of("/usr/local/share")
            }
            val dir = base.resolve(appDirectoryName)
            // A regular file at this path also yields null.
            return if (Files.isDirectory(dir)) dir else null
        }
    }
}
