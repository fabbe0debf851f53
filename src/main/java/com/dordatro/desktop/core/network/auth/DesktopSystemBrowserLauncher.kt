/*
 * Falls back to the second opener when the first returns false, and throws IllegalStateException
 * only when both fail. URI(url) is parsed first, so a malformed URL throws before any opener runs.
 */
package com.dordatro.desktop.core.network.auth

import com.dordatro.desktop.core.auth.SystemBrowserLauncher
import com.dordatro.desktop.core.logging.Logger
import java.awt.Desktop
import java.net.URI

/**
 * Opens a URL in the operating system's default browser, trying the AWT
 * toolkit and a shell command in an OS-dependent order. Log events carry only
 * the opener used or the failure's exception class, never the URL.
 */
public class DesktopSystemBrowserLauncher(
    private val logger: Logger,
    private val osName: String = System.getProperty("os.name") ?: "",
) : SystemBrowserLauncher {
    override fun open(url: String) {
        val uri = URI(url)
        // On macOS the shell command leads; elsewhere the toolkit leads. For example, osName
        // "Linux" tries Desktop.browse, then xdg-open.
        val opened = if (isMac()) {
            openViaShell(url) || browseViaToolkit(uri)
        } else {
            browseViaToolkit(uri) || openViaShell(url)
        }
        check(opened) { "no system browser opener succeeded" }
    }

    private fun isMac(): Boolean = osName.lowercase().contains("mac")

    private fun browseViaToolkit(uri: URI): Boolean {
        // Returns false without logging when AWT has no desktop or no BROWSE action, so the shell
        // is tried next.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) return false
        return try {
            Desktop.getDesktop().browse(uri)
            logger.info("auth_browser_opened", "via" to "toolkit")
            true
        } catch (error: Exception) {
            logger.warn("auth_browser_toolkit_failed", "reason" to error.javaClass.simpleName)
            false
        }
    }

    private fun openViaShell(url: String): Boolean {
        val command = when {
            isMac() -> listOf("open", url)
            // Checked after the mac test, so a name containing both is treated as macOS.
            osName.lowercase().contains("win") -> listOf("rundll32", "url.dll,FileProtocolHandler", url)
            else -> listOf("xdg-open", url)
        }
        return try {
            // Counts as opened once the process starts; its exit status is not awaited.
            ProcessBuilder(command).start()
            logger.info("auth_browser_opened", "via" to "shell")
            true
        } catch (error: Exception) {
            logger.warn("auth_browser_shell_failed", "reason" to error.javaClass.simpleName)
            false
        }
    }
}
