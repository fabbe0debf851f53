/*
 * Renders a Brain's document list and its dialogs in Compose. Everything is read from a
 * DocumentsUiState, and every user choice goes back as a DocumentsAction through a single onAction
 * callback. DocumentsSection shows a loading view, an empty view or the browser, depending on the
 * content state. FileBrowser keeps its own status-group and search state, filters the documents
 * through both, and lays each one out as a row of name, status and action cells. The actions cell
 * takes its entries from documentMenu, which adds Auto Sync entries from autoSyncMenuItems.
 * DocumentsSection draws no dialog itself; DocumentsDialogs is a separate entry point that shows
 * whichever dialogs the same state currently holds.
 */
package com.dordatro.desktop.features.documents

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.dordatro.desktop.core.domain.autosync.AutoSyncChoice
import com.dordatro.desktop.core.domain.ids.DocumentId
import com.dordatro.desktop.ui.DateLabels
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.CentredNote
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.FieldKind
import com.dordatro.desktop.ui.components.FileStatusChip
import com.dordatro.desktop.ui.components.FilterSegment
import com.dordatro.desktop.ui.components.FilterSegments
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.MoreMenuButton
import com.dordatro.desktop.ui.components.PageSearchField
import com.dordatro.desktop.ui.components.Segment
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.PageSpace

import java.time.Instant

/**
 * The entry point for the list area, switched on state.content across its three cases. When
 * canAddFiles is false, the empty view gets a null button label. When onAskDocument is null,
 * documentMenu leaves out the Ask entry.
 */
@Composable
fun DocumentsSection(
    state: DocumentsUiState,
    onAction: (DocumentsAction) -> Unit,
    canAddFiles: Boolean = true,
    canRemoveDocuments: Boolean = true,
    onAskDocument: ((DocumentId) -> Unit)? = null,
    modifier: Modifier = Modifier,
    now: Instant = Instant.now(),
) {
    Column(modifier = modifier.fillMaxWidth()) {
        when (state.content) {
            ContentState.Unknown ->
                LoadingState("Opening this Brain's documents…")

            // A Brain with nothing in it: one prompt to add a file.
            ContentState.Empty ->
                EmptyState(
                    title = "No documents yet",
                    body = Strings.DOCUMENTS_EMPTY_BODY,
                    ctaLabel = if (canAddFiles) "Add Files" else null,
                    onCta = { onAction(DocumentsAction.AddFilesClicked) },
                    mark = { Image(DordatroGlyphs.fileLine, contentDescription = null) },
                )

            // Modifier.weight(1f) comes from the surrounding Column's scope, so the browser takes
            // the height left in the column. The LazyColumn inside gives itself weight(1f) as
            // well, and that only works if this outer height is bounded.
            ContentState.Loaded ->
                FileBrowser(
                    state = state,
                    onAction = onAction,
                    canRemoveDocuments = canRemoveDocuments,
                    onAskDocument = onAskDocument,
                    now = now,
                    modifier = Modifier.weight(1f),
                )
        }
    }
}

/**
 * The file list as a browser: status groups, a search field, and one row per
 * document with Name, Status and Actions cells.
 */
@Composable
private fun FileBrowser(
    state: DocumentsUiState,
    onAction: (DocumentsAction) -> Unit,
    canRemoveDocuments: Boolean,
    onAskDocument: ((DocumentId) -> Unit)?,
    now: Instant,
    modifier: Modifier = Modifier,
) {
    val clipboard = LocalClipboardManager.current
    val onCopy: (String) -> Unit = remember(clipboard) {
        { text -> clipboard.setText(AnnotatedString(text)) }
    }

    // Index of the selected status group: 0 is All, 1 is Added (Ready) and 2 is Error (Failed).
    // The same numbers are used by the filter below, emptyIcon and emptyLine, so the order of the
    // segments list must stay in step with them. The index lives only in this composable, not in
    // DocumentsUiState, so it resets when the browser leaves composition.
    var segment by remember { mutableStateOf(0) }
    var query by remember { mutableStateOf("") }
    val documents = state.documents

    // The All and Added counts are taken from the document list. The Error count comes from
    // state.unreadableCount instead, not from counting Failed items in the list.
    val segments = listOf(
        Segment("All", documents.size, Strings.evidenceFigure(documents.size)),
        Segment(
            "Added",
            documents.count { it.status == DocumentItemStatus.Ready },
            Strings.evidenceFigure(documents.count { it.status == DocumentItemStatus.Ready }),
        ),
        Segment(
            "Error", state.unreadableCount, Strings.evidenceFigure(state.unreadableCount),
            tone = ContentTone.Error,
        ),
    )
    // The first of two filter passes: keep the documents in the selected status group, with any
    // unknown index treated as All.
    val byStatus = documents.filter {
        when (segment) {
            1 -> it.status == DocumentItemStatus.Ready
            2 -> it.status is DocumentItemStatus.Failed
            else -> true
        }
    }
    // The second pass narrows the group by a case-insensitive substring of displayName. For
    // example, query "rep" in group 1 keeps a Ready "Quarterly Report.pdf". A query of only spaces
    // counts as blank and keeps every document.
    val visible = byStatus.filter {
        query.isBlank() || it.displayName.contains(query, ignoreCase = true)
    }

    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = PageSpace.toolbarTop, bottom = DordatroSpacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(PageSpace.toolbarGap),
        ) {
            // FilterSegments receives only each segment's label and count; the selection travels
            // as a plain index that matches the list order.
            FilterSegments(
                segments.map { FilterSegment(it.label, it.count) },
                selected = segment,
                onSelect = { segment = it },
            )
            Spacer(Modifier.weight(1f))
            // The placeholder is built from the total document count, not from the number of rows
            // currently shown.
            PageSearchField(
                value = query,
                onValueChange = { query = it },
                placeholder = Strings.filesSearchPlaceholder(documents.size),
                modifier = Modifier.width(PageSpace.searchWidth),
            )
        }

        // When filtering leaves nothing, one centred note replaces the list, with its icon and
        // text chosen from the query and the group.
        if (visible.isEmpty()) {
            CentredNote(emptyIcon(query, segment), emptyLine(query, segment))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
            ) {
                // Keying rows by document id keeps each row's identity stable as the filters
                // change. Compose rejects duplicate keys in a lazy list, so ids must be unique
                // within state.documents.
                items(visible, key = { it.id }) { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The three cells split the row by NAME_WEIGHT, STATUS_WEIGHT and
                        // ACTIONS_WEIGHT. Out of 8.7 in total, the name gets about 57% of the
                        // width, the status about 29% and the actions about 14%.
                        Box(Modifier.weight(NAME_WEIGHT)) { DocumentNameCell(item) }
                        Box(Modifier.weight(STATUS_WEIGHT)) { DocumentStatusCell(item) }
                        Box(Modifier.weight(ACTIONS_WEIGHT)) {
                            DocumentActionsCell(item, onAction, canRemoveDocuments, onAskDocument, state.canSetDates, state.autoSyncAllowed)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The search takes precedence over the group. An empty Error group means nothing failed, so it
 * shows the OK glyph; All and Added fall back to the file glyph.
 */
private fun emptyIcon(query: String, segment: Int): ImageVector = when {
    query.isNotBlank() -> DordatroGlyphs.searchLine
    segment == 2 -> DordatroIcon.Ok.vector
    else -> DordatroGlyphs.fileLine
}

/** The line shown when no file matches the current status group or search. */
private fun emptyLine(query: String, segment: Int): String = when {
    // The same precedence as emptyIcon. Query "tax" while in group 2 gives the no-match line for
    // "tax", not the nothing-failed line.
    query.isNotBlank() -> Strings.filesNoMatch(query)
    segment == 1 -> "No files are searchable yet."
    segment == 2 -> "Nothing failed. Every file was read."
    else -> Strings.DOCUMENTS_EMPTY_BODY
}

/** The status chip: a ready file gets none, any other status gets one. */
internal fun fileStatusChip(status: DocumentItemStatus): (@Composable () -> Unit)? = when {
    status == DocumentItemStatus.Ready -> null
    // The outer braces are the when-branch's block and the inner ones are the composable lambda it
    // returns. A single pair would run FileBrowser-style content eagerly instead, returning the
    // call's result rather than a lambda.
    status is DocumentItemStatus.Failed -> { { FileStatusChip(statusLabel(status), tone = ContentTone.Error) } }
    else -> { { FileStatusChip(statusLabel(status), tone = ContentTone.Ink) } }
}

@Composable
private fun statusTone(status: DocumentItemStatus): ContentTone = when {
    status is DocumentItemStatus.Failed -> ContentTone.Error
    isBusy(status) -> ContentTone.Ink
    else -> ContentTone.Secondary
}

/** The Name cell: the file name over a metadata line, plus a note line when
 *  the document has one. */
@Composable
private fun DocumentNameCell(item: DocumentListItem) {
    // Each line is capped at one line of text so every row keeps the same height.
    Column {
        AppText(item.displayName, maxLines = 1)
        AppText(
            metadataLine(item),
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
            maxLines = 1,
        )
        // The third line appears only when the item has a non-null note.
        item.note?.let {
            AppText(noteLabel(it), role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
        }
    }
}

@Composable
private fun DocumentStatusCell(item: DocumentListItem) {
    val status = item.status
    // isBusy is checked before Failed. Any status that isBusy rejects and that is not Failed,
    // Ready included, is drawn with the Ok kind.
    StatusLine(
        kind = when {
            isBusy(status) -> StatusKind.Progress
            status is DocumentItemStatus.Failed -> StatusKind.Error
            else -> StatusKind.Ok
        },
        text = statusLabel(status),
    )
}

/**
 * The Actions cell: a Retry button for a failed document, and every other
 * action of the document in a More menu.
 */
@Composable
private fun DocumentActionsCell(
    item: DocumentListItem,
    onAction: (DocumentsAction) -> Unit,
    canRemoveDocuments: Boolean,
    onAskDocument: ((DocumentId) -> Unit)?,
    canSetDates: Boolean = false,
    autoSyncAllowed: Boolean = false,
) {
    // The copy callback is remembered per clipboard manager, so the Copy Name and Copy Path
    // entries get the same lambda across recompositions.
    val clipboard = LocalClipboardManager.current
    val onCopy: (String) -> Unit = remember(clipboard) {
        { text -> clipboard.setText(AnnotatedString(text)) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A failed document gets its Retry on the row itself.
        if (item.status is DocumentItemStatus.Failed) {
            // The accessibility label includes the file name, so screen readers can tell apart the
            // Retry buttons on different rows.
            AppButton(
                text = "Retry",
                onClick = { onAction(DocumentsAction.RetryClicked(item.id)) },
                style = ButtonStyle.Quiet,
                accessibilityLabel = "Retry ${item.displayName}",
            )
        }

        // Everything else goes in the overflow menu; Retry is already on the row.
        val menu = documentMenu(
            item = item,
            onAction = onAction,
            canRemove = canRemoveDocuments,
            onAskDocument = onAskDocument,
            onCopy = onCopy,
            canSetDates = canSetDates,
            autoSyncAllowed = autoSyncAllowed,
        ).filterNot { it.label == "Retry" }

        // The Retry entry from documentMenu is removed by matching its label text exactly.
        // Renaming it in documentMenu without changing the filter here would show Retry both on
        // the row and in the menu.
        if (menu.isNotEmpty()) {
            MoreMenuButton(
                label = Strings.moreActionsLabel(item.displayName),
                items = menu,
            )
        }
    }
}

/**
 * What a file can do, in menu order.
 */
internal fun documentMenu(
    item: DocumentListItem,
    onAction: (DocumentsAction) -> Unit,
    canRemove: Boolean,
    onAskDocument: ((DocumentId) -> Unit)?,
    onCopy: (String) -> Unit,
    canSetDates: Boolean,
    autoSyncAllowed: Boolean = false,
) = buildList {
    // Entries are added in menu order: Ask, Retry, Copy Name, Copy Path, Auto Sync, date, Delete.
    // Ask needs both a callback and a Ready document.
    if (onAskDocument != null && item.status == DocumentItemStatus.Ready) {
        add(
            MenuItem(label = "Ask This Document", onClick = { onAskDocument(item.id) }),
        )
    }
    if (item.status is DocumentItemStatus.Failed) {
        add(
            MenuItem(label = "Retry", onClick = { onAction(DocumentsAction.RetryClicked(item.id)) }),
        )
    }
    // Copy Name is added for every status.
    add(MenuItem(label = "Copy Name", onClick = { onCopy(item.displayName) }))
    // Only a document with an origin has a path to copy.
    item.originUri?.let { uri ->
        add(MenuItem(label = "Copy Path", onClick = { onCopy(uri) }))
    }
    // Auto Sync is offered only for a settled document: ready, or missing at
    // its source.
    val autoSync = item.autoSync
    // Example: a MissingAtSource document with a non-null autoSync still gets the Auto Sync
    // entries, while a Failed one gets none.
    val settled = item.status == DocumentItemStatus.Ready ||
        item.status == DocumentItemStatus.MissingAtSource
    if (autoSync != null && settled) {
        addAll(autoSyncMenuItems(item.id, autoSync, autoSyncAllowed, onAction))
    }
    // Setting a date needs the state's canSetDates flag and a Ready document.
    if (canSetDates && item.status == DocumentItemStatus.Ready) {
        add(
            MenuItem(
                label = "Set document date…",
                onClick = { onAction(DocumentsAction.SetDateClicked(item.id)) },
            ),
        )
    }
    // Delete is withheld while the document is busy. isNotEmpty() refers to the list being built,
    // so the divider separates Delete from any entries added before it.
    if (canRemove && !isBusy(item.status)) {
        add(
            MenuItem(
                label = "Delete",
                onClick = { onAction(DocumentsAction.DeleteClicked(item.id)) },
                destructive = true,
                leadingDivider = isNotEmpty(),
            ),
        )
    }
}

@Composable
private fun WebPageDialog(form: WebPageForm, onAction: (DocumentsAction) -> Unit) {
    // While a fetch runs, Add, Cancel and the field are all disabled. Add also requires a URL that
    // is not blank. Dismissing the dialog and pressing Cancel send the same action.
    AppDialog(
        title = "Add Web Page",
        onDismiss = { onAction(DocumentsAction.WebFormDismissed) },
        confirm = DialogAction(
            label = "Add",
            onClick = { onAction(DocumentsAction.WebFormSubmitted) },
            enabled = !form.fetching && form.url.isNotBlank(),
        ),
        dismiss = DialogAction(
            label = "Cancel",
            onClick = { onAction(DocumentsAction.WebFormDismissed) },
            enabled = !form.fetching,
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // An error shows under the field only when the form carries an errorCode, and the code
            // is turned into text by failureMessage.
            AppTextField(
                value = form.url,
                onValueChange = { onAction(DocumentsAction.WebUrlChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = "Web address",
                hint = "https://example.com/article",
                error = form.errorCode?.let { failureMessage(it) },
                enabled = !form.fetching,
                autoFocus = true,
                kind = FieldKind.Uri,
                onSubmit = { onAction(DocumentsAction.WebFormSubmitted) },
                onCancel = { onAction(DocumentsAction.WebFormDismissed) },
            )
            // The progress line is the only visible sign of a running fetch, since the controls
            // are just disabled.
            if (form.fetching) {
                StatusLine(kind = StatusKind.Progress, text = "Fetching…")
            }
        }
    }
}

@Composable
private fun SetDocumentDateDialog(dialog: DocumentsDialogState.SetDate, onAction: (DocumentsAction) -> Unit) {
    // Save needs a non-blank entry. The entry's format is not checked here: the error text appears
    // only when the state sets dialog.invalid.
    AppDialog(
        title = "Document date",
        onDismiss = { onAction(DocumentsAction.DialogDismissed) },
        confirm = DialogAction(
            label = "Save",
            onClick = { onAction(DocumentsAction.DateEntrySubmitted) },
            enabled = dialog.entry.isNotBlank(),
        ),
        dismiss = DialogAction(
            label = "Cancel",
            onClick = { onAction(DocumentsAction.DialogDismissed) },
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            AppText(dialog.displayName, role = TextRole.Body)
            // A null current date is shown as "date unknown"; any other value is formatted by
            // DateLabels.source.
            AppText(
                Strings.setDateCurrent(dialog.current?.let { DateLabels.source(it) } ?: "date unknown"),
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
            // Every change to the text goes back as DateEntryChanged, so the field shows only what
            // the state holds in dialog.entry.
            AppTextField(
                value = dialog.entry,
                onValueChange = { onAction(DocumentsAction.DateEntryChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = "Date",
                hint = "2024-03-14, 2024-03 or 2024",
                error = "Enter a day, a month or a year, as 2024-03-14, 2024-03 or 2024."
                    .takeIf { dialog.invalid },
                autoFocus = true,
                onSubmit = { onAction(DocumentsAction.DateEntrySubmitted) },
                onCancel = { onAction(DocumentsAction.DialogDismissed) },
            )
            // Offered only once the user has set a date of their own.
            if (dialog.userDateSet) {
                AppButton(
                    text = "Use detected date",
                    onClick = { onAction(DocumentsAction.UseDetectedDateClicked) },
                    style = ButtonStyle.Quiet,
                    compact = true,
                )
            }
            // Shown on every opening of this dialog, whatever the entry.
            AppText(
                "Saved on this computer only. It is not synced to your other devices.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
    }
}

/**
 * Shows every dialog the state currently asks for. The web form is its own field and can appear
 * together with state.dialog. The notice and the operation error are also independent, so several
 * dialogs can be composed at once. state.dialog holds only one of SetDate or ConfirmDelete at a
 * time.
 */
@Composable
fun DocumentsDialogs(
    state: DocumentsUiState,
    onAction: (DocumentsAction) -> Unit,
) {
    // The web form has its own dismiss action, WebFormDismissed, separate from DialogDismissed.
    state.webForm?.let { form ->
        WebPageDialog(form = form, onAction = onAction)
    }

    (state.dialog as? DocumentsDialogState.SetDate)?.let { dialog ->
        SetDocumentDateDialog(dialog = dialog, onAction = onAction)
    }

    // The confirmation names the document, and for a folder-linked file says
    // that Auto Sync will leave it out until it changes on disk.
    (state.dialog as? DocumentsDialogState.ConfirmDelete)?.let { dialog ->
        AppDialog(
            title = "Delete Document",
            onDismiss = { onAction(DocumentsAction.DialogDismissed) },
            confirm = DialogAction(
                label = "Delete",
                onClick = { onAction(DocumentsAction.DeleteConfirmed(dialog.id)) },
            ),
            dismiss = DialogAction(label = "Cancel", onClick = { onAction(DocumentsAction.DialogDismissed) }),
            destructive = true,
        ) {
            // The confirm button sends the id stored in the dialog state, not any list selection.
            AppText(Strings.documentDeleteConfirmation(dialog.displayName))
            // The extra line appears only when the dialog marks the document as folder-linked.
            if (dialog.folderLinked) {
                AppText(
                    "Auto Sync will leave this file out until it changes on disk.",
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                )
            }
        }
    }

    // A notice is acknowledged with NoticeDismissed, whether the user presses OK or dismisses the
    // dialog.
    state.notice?.let { notice ->
        AppDialog(
            title = null,
            onDismiss = { onAction(DocumentsAction.NoticeDismissed) },
            confirm = DialogAction(label = "OK", onClick = { onAction(DocumentsAction.NoticeDismissed) }),
        ) {
            AppText(noticeMessage(notice))
        }
    }

    // A boolean flag rather than a message, so the same fixed text is shown for every failed
    // operation.
    if (state.operationError) {
        AppDialog(
            title = null,
            onDismiss = { onAction(DocumentsAction.ErrorDismissed) },
            confirm = DialogAction(label = "OK", onClick = { onAction(DocumentsAction.ErrorDismissed) }),
            body = {
                AppText(Strings.OPERATION_ERROR)
            },
        )
    }
}

/**
 * Auto Sync menu entries for one document: turn it on or off, or go back to
 * the Brain's setting. When not allowed, the entries are disabled and carry a
 * note saying why.
 */
fun autoSyncMenuItems(
    id: DocumentId,
    auto: AutoSyncItem,
    allowed: Boolean,
    onAction: (DocumentsAction) -> Unit,
): List<MenuItem> = buildList {
    // When not allowed, every entry is still listed but disabled. The note is shown only on the
    // on/off entry.
    val note = if (allowed) null else "Auto Sync is part of a paid plan."
    // The label follows the effective state, not the stored choice. A document that follows a
    // Brain with Auto Sync on has effectiveOn true, so it gets "Turn Auto Sync Off", which stores
    // an explicit Off.
    if (auto.effectiveOn) {
        add(
            MenuItem(
                "Turn Auto Sync Off",
                onClick = { onAction(DocumentsAction.AutoSyncChoiceSet(id, AutoSyncChoice.Off)) },
                enabled = allowed,
                subtitle = note,
            ),
        )
    } else {
        add(
            MenuItem(
                "Turn Auto Sync On",
                onClick = { onAction(DocumentsAction.AutoSyncChoiceSet(id, AutoSyncChoice.On)) },
                enabled = allowed,
                subtitle = note,
            ),
        )
    }
    // Offered only while the document overrides the Brain's setting.
    if (auto.choice != AutoSyncChoice.Follows) {
        // Choosing this entry stores Follows, after which the next menu built for the document no
        // longer includes it.
        add(
            MenuItem(
                "Use Brain Setting for Auto Sync",
                onClick = { onAction(DocumentsAction.AutoSyncChoiceSet(id, AutoSyncChoice.Follows)) },
                enabled = allowed,
            ),
        )
    }
}

/**
 * The relative width of the Name cell in each row.
 */
private const val NAME_WEIGHT = 5f

/**
 * The relative width of the Status cell in each row.
 */
private const val STATUS_WEIGHT = 2.5f

/**
 * The relative width of the Actions cell in each row.
 */
private const val ACTIONS_WEIGHT = 1.2f
