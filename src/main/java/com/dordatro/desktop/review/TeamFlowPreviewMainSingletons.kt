/*
 * Provides the team flow preview's sidebar, whose accessory slot holds a chats sidebar of preview
 * threads. @JvmField exposes both as static fields of the object, without getters.
 */
package com.dordatro.desktop.review

import androidx.compose.runtime.Composable
import com.dordatro.desktop.features.ask.AskChatsSidebar

// Shared composable lambdas of the team flow preview.
object TeamFlowPreviewMain {
    @JvmField
    val sidebar: @Composable () -> Unit =
        @Composable {
            // askChatsSidebar is declared below, but it is only read when this lambda runs, after
            // the object has finished initializing, so it is set by then.
            PreviewSidebar(
                state = TeamFlowPreview.shell,
                accessory = askChatsSidebar,
            )
        }

    @JvmField
    val askChatsSidebar: @Composable () -> Unit =
        @Composable {
            // Actions are ignored here, so the sidebar shows the preview threads without doing
            // anything.
            AskChatsSidebar(
                TeamFlowPreview.threads,
                null,
                onAction = {},
            )
        }
}
