package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.update.UpdatePlatform
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Reads jpackage's own declaration that we are running from an installed bundle: the launcher
 * of an installed bundle sets `jpackage.app-path` to the absolute path of the launcher.
 *
 * If that property is missing — a directly launched JVM, `./gradlew run` — or the platform or
 * path is not one the updater handles, the answer is [InstalledApp.NotInstalled].
 */
object InstalledApps {
    /** The system property holding the path of the installed launcher. */
    const val APP_PATH_PROPERTY = "jpackage.app-path"

    /** Which running JVM this is, and so which platform's archive it may apply. */
    fun detect(
        appPath: String? = System.getProperty(APP_PATH_PROPERTY),
        osName: String = System.getProperty("os.name").orEmpty(),
        osArch: String = System.getProperty("os.arch").orEmpty(),
    ): InstalledApp {
        // Platform is checked first: an unsupported OS is NotInstalled even if the launcher
        // property is set.
        val platform = platformFor(osName, osArch) ?: return InstalledApp.NotInstalled
        // A blank property counts as missing. A path that Path.of rejects becomes NotInstalled
        // instead of throwing.
        val executable = appPath?.takeIf(String::isNotBlank)?.let { runCatching { Path.of(it) }.getOrNull() }
            ?: return InstalledApp.NotInstalled
        val root =
            when (platform) {
                UpdatePlatform.MACOS_ARM64 -> macBundleRoot(executable)
                // A launcher with no parent folder has no root, so the result is NotInstalled.
                UpdatePlatform.WINDOWS_X64 -> executable.parent
            } ?: return InstalledApp.NotInstalled
        return InstalledApp.Installed(platform, executable, root)
    }

    /**
     * The JVM architecture names differ across vendors (`aarch64`/`arm64`, `amd64`/`x86_64`);
     * accept both. Anything else — 32-bit, PowerPC — has no platform here, and is refused.
     */
    fun platformFor(
        osName: String,
        osArch: String,
    ): UpdatePlatform? {
        // Kotlin's lowercase() ignores the locale, so "Mac OS X" and "Windows 11" match on any
        // system language.
        val name = osName.lowercase()
        val arch = osArch.lowercase()
        return when {
            "mac" in name && arch in MAC_ARM_ARCHES -> UpdatePlatform.MACOS_ARM64
            "win" in name && arch in WINDOWS_X64_ARCHES -> UpdatePlatform.WINDOWS_X64
            else -> null
        }
    }

    private val MAC_ARM_ARCHES = setOf("aarch64", "arm64")
    private val WINDOWS_X64_ARCHES = setOf("amd64", "x86_64")

    /**
     * `Dordatro.app/Contents/MacOS/Dordatro` → `Dordatro.app`: the bundle the running launcher
     * sits in, or null if the launcher is not inside such a bundle.
     */
    private fun macBundleRoot(executable: Path): Path? {
        val macOs = executable.parent
        val contents = macOs?.parent
        val app = contents?.parent
        // /Applications/Dordatro.app/Contents/MacOS/Dordatro gives /Applications/Dordatro.app.
        // /opt/Dordatro/bin/Dordatro gives null. The name checks are case-sensitive.
        val isBundle = macOs?.name == "MacOS" && contents?.name == "Contents" && app?.name?.endsWith(".app") == true
        return app?.takeIf { isBundle }
    }
}
