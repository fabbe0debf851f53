package com.dordatro.desktop.app.shell

import com.dordatro.desktop.core.logging.Logger
import java.awt.Desktop
import java.awt.Frame
import java.awt.Window
import javax.swing.SwingUtilities

/**
 * Brings a top-level window to the front: de-iconifies it, raises and focuses it, and requests
 * app foreground where the desktop supports it. Failures are logged, not thrown.
 */
fun interface WindowForeground {
    fun bringToFront()

    companion object {
        val None: WindowForeground = WindowForeground {}

        fun of(window: Window, logger: Logger): WindowForeground = WindowForeground {
            // Runs later on the Swing event thread; bringToFront returns before the window moves.
            SwingUtilities.invokeLater {
                runCatching {
                    // Clears only the ICONIFIED bit, so other state bits such as maximized are
                    // kept.
                    if (window is Frame && window.extendedState and Frame.ICONIFIED != 0) {
                        window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
                    }
                    window.toFront()
                    window.requestFocus()
                    // Not every desktop supports this action; without the check the call would
                    // fail and be logged.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop()
                            .isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)
                    ) {
                        Desktop.getDesktop().requestForeground(true)
                    }
                }.onFailure { cause ->
                    logger.warn("window_foreground_failed", "cause" to cause::class.simpleName)
                }
            }
        }
    }
}
