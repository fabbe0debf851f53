package com.dordatro.desktop.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

/**
 * Composable content lambdas for the Ask preview application.
 */
internal object AskPreviewMainSingletons {
    /** Renders the lone preview window's [AskPreviewFrame]. */
    val windowContent: @Composable FrameWindowScope.() -> Unit = {
        AskPreviewFrame()
    }

    /** Renders the application [Window] hosting [AskPreviewFrame] (exit on close). */
    val applicationContent: @Composable ApplicationScope.() -> Unit = {
        // Keep one close callback per application scope across recompositions.
        val exit = remember(this) { this::exitApplication }
        val state = rememberWindowState(width = 1238.dp, height = 759.dp)
        Window(
            onCloseRequest = exit,
            state = state,
            title = "Dordatro — Ask preview (fake data)",
            content = windowContent,
        )
    }
}
