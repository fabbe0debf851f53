package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import com.dordatro.desktop.ui.components.ChatTopBar
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.SourcesDrawer

// The body of the main Ask screen: the row with the chat column, the sources drawer and the dialogs.
// Members used here but declared elsewhere in the file:
//   private fun chatTitle(state: AskUiState): String
//   private fun askScreenSourcesContent(state: AskUiState, sources: AskMessageItem, onAction: (AskAction) -> Unit, scope: ColumnScope)
//   private fun AskContent(state: AskUiState, onAction: (AskAction) -> Unit, onOpenSettings: () -> Unit, onGoToBrains: () -> Unit, onOpenPlanBilling: () -> Unit, onUpgrade: () -> Unit, onReportAnswer: () -> Unit, onAddFolder: (String) -> Unit)

@Composable
private fun askScreenContent(
    sources: AskMessageItem?,
    onAction: (AskAction) -> Unit,
    state: AskUiState,
    needsAi: Boolean,
    onOpenSettings: () -> Unit,
    onGoToBrains: () -> Unit,
    onOpenPlanBilling: () -> Unit,
    onUpgrade: () -> Unit,
    onReportAnswer: () -> Unit,
    onAddFolder: (String) -> Unit,
) {
    // The handler is remembered per sources and onAction, so it is rebuilt when either changes and
    // never checks a stale sources value.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .onPreviewKeyEvent(
                remember(sources, onAction) {
                    // Escape closes the sources drawer while it is open.
                    { event: KeyEvent ->
                        if (sources != null && event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                            onAction(AskAction.SourcesClosed)
                            // Returning true consumes Escape. Because this is a preview handler on
                            // the outer row, it runs before any focused child, so that child never
                            // sees this Escape.
                            true
                        } else {
                            // Returning false lets the key reach the focused child, so Escape
                            // still works normally while the drawer is closed.
                            false
                        }
                    }
                },
            ),
    ) {
        // The weight gives the chat column whatever width is left after the drawer is measured.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
        ) {
            ChatTopBar(chatTitle = chatTitle(state))
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The provider notice takes priority over the Brains state, so it shows even while
                // Brains are still loading.
                if (needsAi) {
                    ConfigureAiNotice(state.providerState, onOpenSettings)
                } else {
                    when (state.brainsContent) {
                        // Unknown shows a loader so the no-Brains notice appears only once the
                        // content is known to be empty.
                        ContentState.Unknown -> LoadingState("Opening your Brains…")
                        ContentState.Empty -> NoBrainsNotice(onGoToBrains)
                        else -> AskContent(
                            state, onAction, onOpenSettings, onGoToBrains, onOpenPlanBilling, onUpgrade, onReportAnswer, onAddFolder,
                        )
                    }
                }
            }
        }
        if (sources != null) {
            SourcesDrawer(
                title = "Sources",
                onClose = { onAction(AskAction.SourcesClosed) },
                closeLabel = "Close sources",
                sourcesUsed = sourcesUsedLabel(state, sources),
            ) { askScreenSourcesContent(state, sources, onAction, this) }
        }
    }
    state.dialog?.let { AskDialogs(it, onAction) }
}
