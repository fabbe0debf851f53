package com.dordatro.desktop.review

import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.components.SidebarPrimaryButton

/** Shared composable lambdas of the preview sidebar. */
internal object ComposableSingletonsPreviewSidebar {
    /** "New Chat" button whose click does nothing in the preview. */
    val lambda1566296509: @Composable () -> Unit = {
        SidebarPrimaryButton(label = "New Chat", onClick = {})
    }
}
