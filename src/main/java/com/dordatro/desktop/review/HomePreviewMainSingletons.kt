/*
 * Keeps the home preview's window, its content and a sidebar as composable values built once with
 * the object. The window opens at 1238 by 824 dp, shows HomePreviewFrame, and exits the whole
 * application when closed.
 */
package com.dordatro.desktop.review

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

/** Shared composable lambdas of the home preview entry point. */
internal object HomePreviewMainSingletons {
    /** Opens the preview window; closing it exits the application. */
    val lambda1357062390: @Composable ApplicationScope.() -> Unit = {
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(
                width = 1238.dp,
                height = 824.dp,
            ),
            title = "Dordatro \u2014 Home preview (fake data)",
            content = windowContent,
        )
    }
    /**
     * Window content of the preview frame. The window lambda reads this only when it runs, which
     * is after the object has finished initializing, so declaring it below that lambda leaves it
     * non-null.
     */
    val windowContent: @Composable FrameWindowScope.() -> Unit = {
        HomePreviewFrame()
    }
    /**
     * The window lambda never uses this; it hands the home preview shell to PreviewSidebar for
     * whatever composes it.
     */
    val sidebar: @Composable () -> Unit = {
        PreviewSidebar(state = HomePreview.shell)
    }
}
