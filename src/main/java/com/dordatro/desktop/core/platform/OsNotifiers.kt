/*
 * Chooses an OsNotifier from the OS name. On macOS and Windows it returns a CommandOsNotifier that
 * builds an osascript or PowerShell command and starts it as a process. Any other OS gets
 * NoopOsNotifier. Each command builder escapes the title and body for the script language they are
 * embedded in.
 */
package com.dordatro.desktop.core.platform

import com.dordatro.desktop.core.logging.Logger

object OsNotifiers {
    /**
     * Pick an implementation based on the OS name, which defaults to the
     * `os.name` value reported by [System.getProperty].
     */
    fun forCurrentOs(
        logger: Logger,
        osName: String = System.getProperty("os.name").orEmpty(),
    ): OsNotifier {
        // Lowercasing makes the match ignore case, so "Mac OS X" becomes "mac os x" and takes the
        // first branch. A name containing both "mac" and "win" also goes to the mac branch, since
        // it is checked first.
        val os = osName.lowercase()
        return when {
            os.contains("mac") -> CommandOsNotifier(
                buildCommand = ::macCommand,
                runner = ::startProcess,
                logger = logger,
            )

            os.contains("win") -> CommandOsNotifier(
                buildCommand = ::windowsCommand,
                runner = ::startProcess,
                logger = logger,
            )

            else -> NoopOsNotifier
        }
    }

    internal fun macCommand(title: String, body: String): List<String> =
        listOf(
            "osascript",
            "-e",
            "display notification \"${escapeAppleScript(body)}\" with title \"${escapeAppleScript(title)}\"",
        )

    /**
     * The title and body become single-quoted PowerShell literals, so a quote is doubled. For
     * example, "it's" becomes 'it''s'.
     */
    internal fun windowsCommand(title: String, body: String): List<String> =
        listOf(
            "powershell",
            "-NoProfile",
            "-Command",
            windowsToastScript(escapePowerShell(title), escapePowerShell(body)),
        )

    // Toast built from the ToastText02 template via the WinRT notification APIs.
    private fun windowsToastScript(title: String, body: String): String =
        listOf(
            "\$null = [Windows.UI.Notifications.ToastNotificationManager, Windows.UI.Notifications, ContentType = WindowsRuntime];",
            "\$t = [Windows.UI.Notifications.ToastNotificationManager]::GetTemplateContent([Windows.UI.Notifications.ToastTemplateType]::ToastText02);",
            "\$x = \$t.GetElementsByTagName('text');",
            "\$null = \$x.Item(0).AppendChild(\$t.CreateTextNode('$title'));",
            "\$null = \$x.Item(1).AppendChild(\$t.CreateTextNode('$body'));",
            "[Windows.UI.Notifications.ToastNotificationManager]::CreateToastNotifier('Dordatro').Show([Windows.UI.Notifications.ToastNotification]::new(\$t))",
        ).joinToString(" ")

    /**
     * Backslashes are doubled first so the backslashes added before quotes are not doubled again.
     * For example, a"b becomes a\"b.
     */
    private fun escapeAppleScript(text: String): String =
        text.replace("\\", "\\\\").replace("\"", "\\\"")

    // PowerShell also treats the typographic single quotes as string delimiters.
    private fun escapePowerShell(text: String): String =
        text.replace("'", "''")
            .replace("\u2018", "\u2018\u2018")
            .replace("\u2019", "\u2019\u2019")
            .replace("\u201A", "\u201A\u201A")
            .replace("\u201B", "\u201B\u201B")

    private fun startProcess(command: List<String>) {
        // redirectErrorStream merges stderr into stdout, so the process has one output stream.
        ProcessBuilder(command)
            .redirectErrorStream(true)
            .start()
        // Do not block the caller. Let's just start it and forget.
    }
}
