package com.dordatro.desktop.features.brains

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.core.domain.ids.ChatThreadId
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.core.product.SupportedImportCatalog
import com.dordatro.desktop.features.autosync.AutoSyncAction
import com.dordatro.desktop.features.autosync.AutoSyncButton
import com.dordatro.desktop.features.autosync.AutoSyncUiState
import com.dordatro.desktop.features.documents.DocumentItemStatus
import com.dordatro.desktop.features.documents.DocumentListItem
import com.dordatro.desktop.features.documents.DocumentsAction
import com.dordatro.desktop.features.documents.DocumentsDialogs
import com.dordatro.desktop.features.documents.DocumentsSection
import com.dordatro.desktop.features.documents.DocumentsUiState
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppMenu
import com.dordatro.desktop.ui.components.BrainTile
import com.dordatro.desktop.ui.components.CentredNote
import com.dordatro.desktop.ui.components.ChatListRow
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.DesignPage
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.DropOverlay
import com.dordatro.desktop.ui.components.EmptyBrainNote
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.IndexingLine
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.PageIconButton
import com.dordatro.desktop.ui.components.PageMeasure
import com.dordatro.desktop.ui.components.PageTab
import com.dordatro.desktop.ui.components.PageTabs
import com.dordatro.desktop.ui.components.PinLimitNote
import com.dordatro.desktop.ui.components.PinnedChatCard
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.SubHeading
import com.dordatro.desktop.ui.components.fileDropTarget
import com.dordatro.desktop.ui.components.rememberDropHover
import com.dordatro.desktop.ui.design.BrainIcons
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.PageSpace
import com.dordatro.desktop.ui.design.Platform
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.delay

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
            .fileDropTarget(onFilesDropped = {
                if (canAdd && it.isNotEmpty()) onDocumentsAction(DocumentsAction.FilesDropped(it))
            }, onHover = { value -> dragOver = value }),
    ) {
    // The chrome and both views (recency "Chats" column + file manager) come from the page kit.
    // The brain name is the title; the description is only the scene. The Files tab still names
    // what's reading when things are processing so that progress isn't hidden.
    DesignPage(
        title = brain.name,
        meta = brainMetaLine(documentsState, now),
        leading = {
            BrainTitleControls(brain = brain)
        },
        actions = {
            PageTopbarControls(
                brain = brain, canAdd = canAdd,
                autoSyncState = autoSyncState, onAutoSyncAction = onAutoSyncAction,
                onOpenPlans = onOpenPlans, noFilesYet = empty,
                onAskBrain = onAskBrain, onDocumentsAction = onDocumentsAction,
                onNewChat = onNewChat, onOpenProtectedNames = { protectedNamesOpen = true },
            )
        },
        // No tabs for a brand-new brain, or while the documents are still unknown.
        underBand = if (empty || documentsState.content == ContentState.Unknown) {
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
        // The Files tab fills the height: its list scrolls on its own.
        scrollable = empty || tab == 0 || documentsState.content == ContentState.Unknown,
    ) {
        BrainDetailPageContent(
            brain = brain, canAdd = canAdd, documentsState = documentsState, empty = empty,
            reading = reading, documents = documents, onDocumentsAction = onDocumentsAction,
            chats = chats, pinnedChats = pinnedChats, onOpenChat = onOpenChat ?: {},
            onTogglePin = onTogglePin, pinLimitReached = pinLimitReached,
            onPinNoticeSeen = onPinNoticeSeen, now = now, onAskDocument = onAskDocument, tab = tab,
        )
    }
        // Drawn after the page inside the same Box, so it sits on top of it.
        if (dragOver) {
            DropOverlay(
                message = if (canAdd) Strings.dropToAddTo(brain.name) else Strings.dropNotAllowed(brain.name),
                // Drops go to this brain's add-file pipeline - the notice must say so.
                accepting = canAdd,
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
                onAction = onProtectedNamesAction ?: {},
            )
        }
    }
}




/**
 * Index that the import effect switches to.
 */
private const val FILES_TAB = 1

/** The brain's metadata line: folder status wins over the calm "Updated …" line. */
private fun brainMetaLine(state: DocumentsUiState, now: Instant): String? {
    // Unknown content gives no metadata line at all, rather than a zero-document count.
    if (state.content == ContentState.Unknown) return null
    // Documents without an updatedAt are skipped; if none has one, the "Updated" line gets no
    // time.
    val newest = state.documents.mapNotNull { it.updatedAt }.maxOrNull()
    // Only a positive unreadable count replaces the "Updated" line, so zero keeps the calm text.
    val holdings = state.unreadableCount.takeIf { it > 0 }?.let {
        Strings.brainHoldings(state.documents.size, it)
    }
    return holdings ?: Strings.brainUpdated(
        state.documents.size,
        newest?.let { updatedWhen(it, now) },
    )
}

/**
 * Compact timestamp when the update is less than an hour old, relative time otherwise.
 */
private fun updatedWhen(at: Instant, now: Instant): String =
    if (Duration.between(at, now).toMinutes() < MINUTES_PER_HOUR) Strings.compactWhen(at, now)
    else Strings.relativeTime(at, now)

/**
 * The failure and loading panes of the brain route.
 */
@Composable
private fun BrainUnavailable(brainsContent: ContentState) = ScreenScaffold("Brains") {
    BrainUnavailableScaffold(brainsContent)
}

@Composable
private fun ColumnScope.BrainUnavailableScaffold(
    brainsContent: ContentState,
) {
    // While the Brain list is Unknown, a loading state shows instead of the "not here" notice, so
    // a Brain that has not loaded yet is not reported as missing.
    if (brainsContent == ContentState.Unknown) {
        LoadingState("Opening this Brain\u2026")
    } else {
        EmptyState(
            "This Brain is not here",
            "It is not in the workspace you are in: it may have been deleted, or it may belong to another workspace. Brains in the sidebar lists the ones that are here.",
            mark = { Icon(Icons.Outlined.Info, contentDescription = null) },
        )
    }
}

private const val PIN_NOTICE_MILLIS = 4_000L

private const val MINUTES_PER_HOUR = 60L

// Lists the pinned chats of a Brain, then all of its chats.
@Composable
private fun ChatsTab(
    chats: List<BrainChatItem>,
    pinnedChats: Set<ChatThreadId>,
    onOpenChat: (ChatThreadId) -> Unit,
    onTogglePin: (ChatThreadId, Boolean) -> Unit,
    brainId: BrainId,
    pinLimitReached: Boolean,
    onPinNoticeSeen: () -> Unit,
    now: Instant,
) {
    // An empty list returns here, so the limit notice is not shown and onPinNoticeSeen is not
    // called in that case.
    if (chats.isEmpty()) {
        CentredNote(DordatroGlyphs.chat, "No chats with this Brain yet. Start one with New Chat.")
        return
    }

    // Keeps the order of chats, not the pin order. Pinned ids with no chat in the list are
    // dropped.
    val pinned = chats.filter { it.id in pinnedChats }
    if (pinned.isNotEmpty()) {
        SubHeading(
            "Pinned",
            Strings.brainPinnedTop(pinned.size),
            first = true,
        )
        // Pinned forms a grid: with 4 pins, 2 per row (a 2x2 block); with 1-3 pins, one row.
        val perRow = if (pinned.size == 4) 2 else pinned.size
        Column(verticalArrangement = Arrangement.spacedBy(PageSpace.pinnedGap), horizontalAlignment = Alignment.Start) {
            // chunked needs perRow > 0, and pinned is non-empty here.
            pinned.chunked(perRow).forEach { rowItems ->
                Row(
                    Modifier.height(IntrinsicSize.Min), // forms equal heights in the row
                    horizontalArrangement = Arrangement.spacedBy(PageSpace.pinnedGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEach { c ->
                        val kicker = Strings.brainPinnedKicker(c.updatedAt?.let { Strings.compactWhen(it, now) } ?: "")
                        val titleText = c.title
                        val previewText = c.preview
                        // Keyed on the item, so each card gets a new lambda only when its chat
                        // changes.
                        val openChat = remember(onOpenChat, c) { { onOpenChat(c.id) } }
                        PinnedChatCard(
                            kicker = kicker,
                            title = titleText,
                            preview = previewText,
                            onClick = openChat,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    repeat(perRow - rowItems.size) { Spacer(Modifier.weight(1f)) } // keep widths even if the row is short
                }
            }
        }
    }

    // This heading counts as the first on the page only when no Pinned section was drawn.
    SubHeading("All chats", chats.size.toString(), first = pinned.isEmpty())
    // Limit notice, shown while pinLimitReached; reported as seen after four seconds.
    if (pinLimitReached) {
        // Keyed on Unit, so recompositions do not restart the four-second timer. It starts again
        // only after the notice leaves the composition and pinLimitReached becomes true again.
        LaunchedEffect(Unit) {
            delay(PIN_NOTICE_MILLIS)
            onPinNoticeSeen()
        }
        PinLimitNote("Four chats are already pinned. Unpin one first.")
    }
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs), horizontalAlignment = Alignment.Start) {
        chats.forEach { c ->
            val isPinned = c.id in pinnedChats
            val title = c.title
            val preview = c.preview
            // A chat with no updatedAt shows an empty timestamp.
            val timestamp = c.updatedAt?.let { Strings.compactWhen(it, now) } ?: ""
            val openChat = remember(onOpenChat, c) { { onOpenChat(c.id) } }
            // isPinned is a key so each click asks for the opposite of the state shown now.
            // Without it, a stale lambda would keep sending the first value.
            val togglePin = remember(onTogglePin, c, isPinned) { { onTogglePin(c.id, !isPinned) } }
            ChatListRow(
                title = title,
                preview = preview,
                whenText = timestamp,
                pinned = isPinned,
                onClick = openChat,
                onTogglePin = togglePin,
                pinLabel = Strings.chatPinLabel(c.title, isPinned),
            )
        }
    }
}

/**
 * Empty-state note for a Brain. When canAdd is false there is no add control and no format list,
 * only the explanatory text.
 */
@Composable
private fun EmptyBrain(
    canAdd: Boolean,
    reading: List<DocumentListItem>,
    total: Int,
    onDocumentsAction: (DocumentsAction) -> Unit,
) {
    val formats = Strings.brainFormats(SupportedImportCatalog.familyKeys)
    // The secondary action appears only when reading has at least one item. With an empty list it
    // is null and no second control is shown.
    EmptyBrainNote(
        title = "No documents yet",
        body = if (canAdd) "Add files or a web page to make them searchable in this Brain." else "Files appear here when a manager of this Brain adds them.",
        formats = if (canAdd) formats else null,
        action = if (canAdd) {
            // Passed as a composable lambda so the note decides where to render it.
            @Composable { EmptyBrainAction(onDocumentsAction) }
        } else {
            null
        },
        progress = reading.firstOrNull()?.let { first ->
            @Composable { EmptyBrainReadingLine(total, reading, first) }
        },
    )
}

/** "Add Files" control with the Files / Folder / Web Page sub-menu. */
@Composable
private fun AddFilesButton(onDocumentsAction: (DocumentsAction) -> Unit, primary: Boolean) {
    // Menu visibility is local to this button and survives recomposition. Only the button opens it
    // and dismissal closes it.
    var open by remember { mutableStateOf(false) }
    // The menu shares this Box with the button so it is placed relative to it.
    Box {
        PageButton(
            label = "Add Files",
            onClick = { open = true },
            style = if (primary) PageButtonStyle.Primary else PageButtonStyle.Secondary,
            icon = DordatroGlyphs.upload,
        )
        AppMenu(
            expanded = open,
            onDismiss = { open = false },
            items = listOf(
                MenuItem(
                    label = "Files…",
                    shortcutHint = Platform.shortcutLabel("O"),
                    onClick = { onDocumentsAction(DocumentsAction.AddFilesClicked) },
                ),
                MenuItem(
                    label = "Folder…",
                    shortcutHint = Platform.shortcutLabel("O", shift = true),
                    onClick = { onDocumentsAction(DocumentsAction.AddFolderClicked) },
                ),
                MenuItem(
                    label = "Web Page…",
                    shortcutHint = Platform.shortcutLabel("O", alt = true),
                    onClick = { onDocumentsAction(DocumentsAction.AddWebPageClicked) },
                ),
            ),
        )
    }
}

@Composable
private fun MoreButton(onProtectedNames: () -> Unit) {
    // Remembered so the menu stays open across recompositions until it is dismissed.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        PageIconButton(DordatroIcon.More.vector, "More", { open = true })
        AppMenu(
            open,
            { open = false },
            listOf(MenuItem("Protected Names", onProtectedNames)),
        )
    }
}

// Pieces of the brain detail screen: the action buttons, the file-drop handling and the tab strip with its frame.

@Composable
private fun BrainTitleControls(brain: BrainListItem) {
    BrainTile(BrainIcons.forBrain(brain.id.value))
}

@Composable
private fun RowScope.PageTopbarControls(
    brain: BrainListItem,
    autoSyncState: AutoSyncUiState?,
    canAdd: Boolean,
    onAutoSyncAction: ((AutoSyncAction) -> Unit)?,
    onOpenPlans: () -> Unit,
    noFilesYet: Boolean,
    onAskBrain: (BrainId) -> Unit,
    onDocumentsAction: (DocumentsAction) -> Unit,
    onNewChat: () -> Unit,
    onOpenProtectedNames: () -> Unit,
) {
    // Auto-sync only appears when its state and handler exist and the brain accepts new files.
    if (autoSyncState != null && onAutoSyncAction != null && canAdd) {
        AutoSyncButton(autoSyncState, onAutoSyncAction, onOpenPlans)
    }
    // An empty brain leads with asking and a primary add-files button. Once it has content, adding
    // files becomes secondary and New Chat is offered.
    if (noFilesYet) {
        // The click lambda is remembered per callback and brain, so recomposition reuses it and a
        // different brain gets a new one that asks with the right id.
        PageButton("Ask This Brain", onClick = remember(onAskBrain, brain) { { onAskBrain(brain.id) } })
        if (canAdd) AddFilesButton(onDocumentsAction, primary = true)
    } else {
        if (canAdd) AddFilesButton(onDocumentsAction, primary = false)
        PageButton(
            label = "New Chat",
            onClick = onNewChat,
            style = PageButtonStyle.Quiet,
            icon = DordatroGlyphs.plus,
        )
    }
    // The More button only opens the protected-names view.
    MoreButton(onOpenProtectedNames)
}

/** The tab strip under the header, on the page measure: 0 is Chats and 1 is Files. */
@Composable
private fun BrainTabs(
    tab: Int,
    chatCount: Int,
    fileCount: Int,
    onTabChange: (Int) -> Unit,
) {
    PageMeasure {
        // The list order fixes the tab indices stored in `tab`: 0 is Chats and 1 is Files. Each
        // badge shows the count, so an empty list shows 0.
        val tabs = listOf(
            PageTab("Chats", chatCount),
            PageTab("Files", fileCount),
        )
        PageTabs(tabs, tab, onTabChange)
    }
}

// Content blocks of the Brain detail page: the page body, the protected names section,
// the empty-Brain pieces and the unavailable-Brain notice.

/**
 * The Brain page body: the key-change note, then either a loading state, the empty
 * Brain, or the selected tab (0 is Chats, anything else is Documents).
 */
@Composable
private fun ColumnScope.BrainDetailPageContent(
    brain: BrainListItem,
    canAdd: Boolean,
    documentsState: DocumentsUiState,
    empty: Boolean,
    reading: List<DocumentListItem>,
    documents: List<DocumentListItem>,
    onDocumentsAction: (DocumentsAction) -> Unit,
    chats: List<BrainChatItem>,
    pinnedChats: Set<ChatThreadId>,
    onOpenChat: (ChatThreadId) -> Unit,
    onTogglePin: (ChatThreadId, Boolean) -> Unit,
    pinLimitReached: Boolean,
    onPinNoticeSeen: () -> Unit,
    now: Instant,
    onAskDocument: ((DocumentId) -> Unit)?,
    tab: Int,
) {
    // Files added while the key changes stay on this device until the new key is ready.
    if (brain.keyChanging && canAdd) {
        Box(modifier = Modifier.padding(top = DordatroSpacing.lg), contentAlignment = Alignment.TopStart) {
            StatusLine(
                StatusKind.Warn,
                "Saved on this device. It will reach the Team when this Brain's new key is ready.",
            )
        }
    }
    // Checked before the empty case so that nothing claims the Brain is empty or shows a tab while
    // its documents are still Unknown.
    if (documentsState.content == ContentState.Unknown) {
        LoadingState("Opening this Brain's documents\u2026")
    } else if (empty) {
        // The document count is passed as the reading total, so progress is measured against every
        // document in this Brain.
        EmptyBrain(canAdd, reading, documents.size, onDocumentsAction)
    } else if (tab == 0) {
        ChatsTab(
            chats,
            pinnedChats,
            onOpenChat,
            onTogglePin,
            brain.id,
            pinLimitReached,
            onPinNoticeSeen,
            now,
        )
    } else {
        // Modifier.weight needs ColumnScope, which is why this body is a ColumnScope extension;
        // the section takes the height left under the note.
        DocumentsSection(
            documentsState,
            onDocumentsAction,
            canAdd,
            canAdd,
            onAskDocument,
            Modifier.weight(1f),
            now,
        )
    }
}

// The empty Brain's action: the primary Add files button.
@Composable
private fun EmptyBrainAction(onDocumentsAction: (DocumentsAction) -> Unit) {
    AddFilesButton(onDocumentsAction, true)
}

// Progress line while the first files are read; the position counts the files already done.
@Composable
private fun EmptyBrainReadingLine(
    total: Int,
    reading: List<DocumentListItem>,
    first: DocumentListItem,
) {
    // With 5 files in total and 2 still being read, the line shows file 4 of 5, the first one
    // still reading.
    IndexingLine(Strings.brainReading(total - reading.size + 1, total, first.displayName))
}
