package com.dordatro.desktop.features.brains

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.features.autosync.AutoSyncAction
import com.dordatro.desktop.features.autosync.AutoSyncUiState
import com.dordatro.desktop.features.documents.DocumentItemStatus
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsDialogs
import com.dordatro.desktop.features.documents.DocumentsUiState
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.DesignPage
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.DropOverlay
import com.dordatro.desktop.ui.components.fileDropTarget
import com.dordatro.desktop.ui.components.rememberDropHover
import com.dordatro.desktop.ui.theme.LocalDynamicTheme
import java.time.Instant

/** Page for one brain: its documents, its chats and the Protected Names dialog. */
@Composable
fun BrainDetailScreen(
    brainId: BrainId,
    brains: List<BrainListItem>,
    brainsContent: ContentState,
    documentsState: DocumentsUiState,
    onDocumentsAction: (DocumentsAction) -> Unit,
    onAskBrain: (BrainId) -> Unit,
    onAskDocument: ((DocumentId) -> Unit)? = null,
    // The per-brain Protected Names (addressing) list and its handler.
    protectedNamesState: ProtectedNamesUiState = ProtectedNamesUiState(),
    onProtectedNamesAction: ((ProtectedNamesAction) -> Unit)? = { },
    chats: List<BrainChatItem> = emptyList(),
    pinnedChats: Set<ChatThreadId> = emptySet(),
    onTogglePin: (ChatThreadId, Boolean) -> Unit = { _, _ -> },
    pinLimitReached: Boolean = false,
    onPinNoticeSeen: () -> Unit = { },
    onOpenChat: ((ChatThreadId) -> Unit)? = { },
    onNewChat: () -> Unit = { onAskBrain(brainId) },
    now: Instant = Instant.now(),
    // Which tab opens first.
    initialTab: Int = 0,
    // Auto Sync: this brain's sync state and handler.
    autoSyncState: AutoSyncUiState? = null,
    onAutoSyncAction: ((AutoSyncAction) -> Unit)? = { },
    onOpenPlans: () -> Unit = { },
) {
    // Null when the id is not in the current list. The state above the early return still stays in
    // composition, so the tab and import count survive while the brain is briefly missing.
    val brain = brains.firstOrNull { it.id == brainId }
    // Keyed on the brain and not saveable, so the dialog closes when another brain is shown or the
    // screen is recreated.
    var protectedNamesOpen by remember(brainId) { mutableStateOf(false) }
    // Starts on `initialTab` (0 = Chats). Remembered per brain so leaving the page and coming
    // back keeps the view where the user left it.
    var tab by rememberSaveable(brainId) { mutableStateOf(initialTab) }
    // Switch to the Files tab when a file import starts. Only a rise in the import count does
    // this: the count already seen is remembered per brain, so opening a brain with imports
    // already running, or coming back to it, doesn't jump.
    var importsSeen by rememberSaveable(brainId) { mutableStateOf(documentsState.importsStarted) }
    // The check must run before the stored count is updated, or a rise would never be seen. When
    // the count falls, the tab stays where it is and the lower count simply becomes the new
    // baseline.
    LaunchedEffect(documentsState.importsStarted) {
        if (documentsState.importsStarted > importsSeen) tab = FILES_TAB
        importsSeen = documentsState.importsStarted
    }
    if (brain == null) {
        BrainUnavailable(brainsContent)
        return
    }

    val documents = documentsState.documents
    // Any status other than Ready, a Failed variant or MissingAtSource counts as still reading.
    // Failed is matched by type, so every Failed case is excluded.
    val reading = documents.filter {
        it.status != DocumentItemStatus.Ready &&
            it.status !is DocumentItemStatus.Failed &&
            it.status != DocumentItemStatus.MissingAtSource
    }
    // Nothing usable yet: no files at all, or every file still reading and no chats.
    val empty = documentsState.content == ContentState.Empty ||
        (documents.isNotEmpty() && reading.size == documents.size && chats.isEmpty())

    // A read-only brain still shows the drop overlay, but the drop is ignored. An empty drop is
    // ignored too.
    val canAdd = brain.permissions.canAddFiles
    // Drop files anywhere on the page to add them; refused (not added) when this brain is
    // read-only.
    var dragOver by rememberDropHover()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .fileDropTarget(onDrop = {
                if (canAdd && it.isNotEmpty()) onDocumentsAction(DocumentsAction.AddFiles(it))
            }, onHover = { value -> dragOver = value }),
    ) {
    // The chrome and both views (recency "Chats" column + file manager) come from the page kit.
    // The brain name is the title; the description is only the scene. The Files tab still names
    // what's reading when things are processing so that progress isn't hidden.
    DesignPage(
        title = brain.name,
        description = brainMetaLine(documentsState, now),
        titleContent = {
            BrainTitleControls(brain = brain)
        },
        trailing = {
            PageTopbarControls(
                brain = brain, canAdd = canAdd,
                autoSyncState = autoSyncState, onAutoSyncAction = onAutoSyncAction,
                onOpenPlans = onOpenPlans, noFilesYet = empty,
                onAskBrain = onAskBrain, onDocumentsAction = onDocumentsAction,
                onNewChat = onNewChat, onOpenProtectedNames = { protectedNamesOpen = true },
            )
        },
        // No tabs for a brand-new brain, or while the documents are still unknown.
        tabs = if (empty || documentsState.content == ContentState.Unknown) {
            // Null hides the tab row, so the prompt or loading text is shown whatever tab is
            // saved.
            null
        } else {
            {
                BrainTabs(
                    tab = tab,
                    chatCount = chats.size,
                    fileCount = documents.size,
                    onTabChange = { tab = it },
                )
            }
        },
        fillHeight = !empty && tab == 0 && documentsState.content != ContentState.Unknown,
    ) {
        // Empty is checked before Unknown, so a brain whose files are all still reading and which
        // has no chats shows the prompt, not "Loading brain".
        if (empty) {
            // Nothing to show yet: one big prompt in the middle of the page.
            ChatsHero(
                brain = brain, canAdd = canAdd, onDocumentsAction = onDocumentsAction,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            )
        } else if (documentsState.content == ContentState.Unknown) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Loading brain",
                    color = LocalDynamicTheme.current.ink2,
                    fontSize = 13.sp,
                )
            }
        } else {
            // Only 0 is the Chats view. Any other value, including FILES_TAB, shows Files.
            if (tab == 0) {
                BrainsChatList(
                    chats = chats,
                    documents = documents,
                    assistant = null,
                    accent = BrainHash.neutralAccent(LocalDynamicTheme.current),
                    onOpenChat = onOpenChat,
                    now = now,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            } else {
                FilesTab(
                    brain = brain, canAdd = canAdd,
                    documentsState = documentsState, reading = reading, onDocumentsAction = onDocumentsAction,
                    chats = chats, pinnedChats = pinnedChats, onTogglePin = onTogglePin,
                    pinLimitReached = pinLimitReached, onPinNoticeSeen = onPinNoticeSeen,
                    onOpenChat = onOpenChat, onAskDocument = onAskDocument,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                )
            }
        }
    }
        // Drawn after the page inside the same Box, so it sits on top of it.
        if (dragOver) {
            DropOverlay(
                label = if (canAdd) Strings.dropToAddTo(brain.name) else Strings.dropNotAllowed(brain.name),
                // Drops go to this brain's add-file pipeline - the notice must say so.
                accepted = canAdd,
            )
        }
    }
    // Shared document dialogs, shown over the page.
    DocumentsDialogs(documentsState, onDocumentsAction)
    // Per-brain Protected Names (addressing) editor, opened from the topbar. The live list comes
    // from `protectedNamesState`.
    if (protectedNamesOpen) {
        // Done and dismiss only close the dialog. Edits go through onProtectedNamesAction as they
        // are made, so there is nothing to apply on close.
        AppDialog(
            title = "Protected Names",
            onDismiss = { protectedNamesOpen = false },
            confirm = DialogAction("Done", { protectedNamesOpen = false }),
        ) {
            ProtectedNamesSection(
                state = protectedNamesState,
                onAction = onProtectedNamesAction,
            )
        }
    }
}




/**
 * Index that the import effect switches to.
 */
private const val FILES_TAB = 1

/** Scene description for the page header. */
private fun brainMetaLine(documentsState: DocumentsUiState, now: Instant?): String {
    // For example, 3 documents give "Files 3". With no documents and content Loading it gives
    // "Loading files". With no documents in any other state it gives "Files 0".
    val docs = documentsState.documents.size
    // Reconciling the source folder with the document list - the same chip the Files tab
    // shows - so recency stays hidden until the folder actually holds files.
    if (documentsState.documents.isEmpty() && documentsState.content == ContentState.Loading) {
        return "Loading files"
    }
    return "Files $docs"
}

@Composable
private fun BrainUnavailable(brainsContent: ContentState) {
    val currentTheme = LocalDynamicTheme.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(currentTheme.bg),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = when (brainsContent) {
                ContentState.Loading -> "Loading brain"
                ContentState.Offline -> "Brain source unavailable"
                ContentState.Empty -> "No brains yet"
                else -> "Brain not found"
            },
            color = currentTheme.ink2,
            fontSize = 13.sp,
        )
    }
}



private const val PIN_NOTICE_MILLIS = 4_000L

private const val MINUTES_PER_HOUR = 60L
