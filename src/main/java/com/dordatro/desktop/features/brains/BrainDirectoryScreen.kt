package com.dordatro.desktop.features.brains

import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppIconButton
import com.dordatro.desktop.ui.components.AppMenu
import com.dordatro.desktop.ui.components.BrainCard
import com.dordatro.desktop.ui.components.CardGrid
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.components.DesignPage
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.HoverTip
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.brainCardActions
import com.dordatro.desktop.ui.design.BrainIcons
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSpacing
import java.time.Instant

/** Non-breaking space shown as the subtitle when there is no library line. */
private const val BLANK_META = "\u00a0"

/**
 * Brains page.
 *
 * Lists the workspace's Brains with a sort control and a New Brain button. A ⋯ menu carries
 * Pin/Unpin, Rename and Delete.
 */
@Composable
fun BrainDirectoryScreen(
    state: BrainUiState,
    onAction: (BrainAction) -> Unit,
    /** The last question asked in each Brain, shown on its card. */
    lastQuestions: Map<BrainId, String> = emptyMap(),
    /** Opens the Ask Brain interface with this Brain selected, or does nothing when the caller has none. */
    onAskBrain: (BrainId) -> Unit = {},
    /** Opens the Add Files screen for this Brain, or does nothing when the caller has none. */
    onAddFilesTo: (BrainId) -> Unit = {},
    // The time relative times are written against.
    now: Instant = Instant.now(),
) {
    // Remembered against onAction so the toolbar button and the empty-state action share one
    // lambda, which is rebuilt only when onAction changes.
    val newBrain: () -> Unit = remember(onAction) { { onAction(BrainAction.NewBrainClicked) } }

    DesignPage(
        title = "Brains",
        meta = libraryLine(state) ?: BLANK_META,
        actions = {
            if (state.content == ContentState.Loaded) {
                // Sorting is offered only for a loaded list. Loading and empty pages
                // show just the New Brain button.
                SortButton(state.sortOrder, onAction)
            }
            PageButton(
                label = "New Brain",
                onClick = newBrain,
                style = PageButtonStyle.Primary,
                icon = DordatroGlyphs.plus,
            )
        },
    ) {
        when (state.content) {
            // Unknown means the list has not loaded yet, so the subtitle is also blank at this
            // point.
            ContentState.Unknown -> LoadingState("Opening your Brains…")
            ContentState.Empty -> EmptyState(
                title = "No Brains yet",
                body = "Every Brain in this workspace is listed here. A Brain is a private space " +
                    "for documents and the questions you ask about them.",
                ctaLabel = "New Brain",
                onCta = newBrain,
                mark = { Image(DordatroGlyphs.plus, contentDescription = null) },
            )
            ContentState.Loaded -> BrainShelf(
                state = state,
                lastQuestions = lastQuestions,
                onAction = onAction,
                onAskBrain = onAskBrain,
                onAddFilesTo = onAddFilesTo,
                now = now,
            )
        }
    }
}

/** The Brain cards, one per Brain in the current order. */
@Composable
private fun BrainShelf(
    state: BrainUiState,
    lastQuestions: Map<BrainId, String>,
    onAction: (BrainAction) -> Unit,
    onAskBrain: (BrainId) -> Unit,
    onAddFilesTo: (BrainId) -> Unit,
    now: Instant,
) {
    Spacer(Modifier.height(DordatroSpacing.lg))
    // Cards follow the order of state.brains, which already reflects the chosen sort.
    CardGrid(
        items = state.brains,
    ) { brain ->
        val holdings = brain.holdings
        // A Brain whose holdings are null counts as not empty here, because null == 0 is false.
        // Such a card gets the plain "No questions yet" text and no unavailable reason.
        val empty = holdings?.total == 0
        val canAdd = brain.permissions.canAddFiles
        BrainCard(
            name = brain.name,
            icon = BrainIcons.forBrain(brain.id.value),
            detail = brainCardLine(brain, now),
            detailMark = holdings
                ?.takeIf { it.unreadable > 0 }
                ?.let { Strings.homeUnreadableMark(it.unreadable) },
            onOpen = remember(onAction, brain) { { onAction(BrainAction.BrainOpened(brain.id)) } },
            menu = remember(brain, onAction) { { brainMenu(brain, onAction) } },
            lastLine = lastQuestions[brain.id]
                ?: if (empty) {
                    // The wording depends on canAdd. A user who cannot add files is told a manager
                    // adds them, not asked to add files.
                    if (canAdd) "No questions yet. Add files to start." else "Files appear here when a manager adds them"
                } else {
                    "No questions yet"
                },
            pinnedLabel = "Pinned".takeIf { brain.isPinned },
            openLabel = Strings.brainCardOpen(brain.name),
            actions = brainCardActions(brain.id, empty, canAdd, onAskBrain, onAddFilesTo),
            hint = "Nothing to ask yet".takeIf { empty && canAdd },
        )
    }
}

/** The sort control: a labelled button that opens a menu choosing the ordering. */
@Composable
private fun SortButton(order: BrainSortOrder, onAction: (BrainAction) -> Unit) {
    // The open flag is local to this composition and starts shut each time the button enters the
    // page.
    var open by remember { mutableStateOf(false) }
    val label = Strings.sortButtonLabel(sortLabel(order))
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Box(modifier = Modifier.hoverable(interaction), contentAlignment = Alignment.TopStart) {
        AppIconButton(DordatroIcon.Sort, label, onClick = { open = true }, selected = open)
        // Only while the menu is shut.
        if (hovered && !open) HoverTip(label)
        // Choosing an item sends SortOrderChosen. The ticked item moves only when a new order
        // arrives in state.
        AppMenu(expanded = open, onDismiss = { open = false }, items = sortMenu(order, onAction))
    }
}

/** The label for a sort order. */
private fun sortLabel(order: BrainSortOrder): String = when (order) {
    // These labels are repeated in sortMenu. Change both together so the button label matches the
    // ticked item.
    BrainSortOrder.LAST_OPENED -> "Recently opened"
    BrainSortOrder.NAME -> "Name (A–Z)"
    BrainSortOrder.ADDED -> "Recently added"
}

/** The line under a Brain's name. */
private fun brainCardLine(brain: BrainListItem, now: Instant): String? {
    // The order of the branches matters. With total 12, unreadable 2 and a known open time, the
    // unreadable line wins and the open time is not shown.
    val holdings = brain.holdings
    val opened = brain.lastOpenedAt
    return when {
        // Unreadable files take precedence over recency.
        holdings != null && holdings.unreadable > 0 ->
            Strings.brainHoldings(holdings.total, holdings.unreadable)
        // This branch is reached only when nothing is unreadable, so the count shown here is the
        // whole total.
        holdings != null && opened != null ->
            Strings.homeHoldingsOpened(holdings.total, Strings.relativeTime(opened, now))
        holdings != null -> Strings.documentCount(holdings.total)
        // Contents unknown: fall back to when it was opened.
        opened != null -> Strings.brainOpened(opened)
        else -> null
    }
}

/** The sort menu's items, ticking the order in force. */
private fun sortMenu(current: BrainSortOrder, onAction: (BrainAction) -> Unit): List<MenuItem> =
    listOf(
        BrainSortOrder.LAST_OPENED to "Recently opened",
        BrainSortOrder.NAME to "Name (A–Z)",
        BrainSortOrder.ADDED to "Recently added",
    ).map { (order, label) ->
        MenuItem(label = label, onClick = { onAction(BrainAction.SortOrderChosen(order)) }, checked = order == current)
    }

/**
 * The menu is rebuilt whenever the remembered brain changes, so the Pin/Unpin label follows the
 * current isPinned.
 */
private fun brainMenu(brain: BrainListItem, onAction: (BrainAction) -> Unit): List<MenuItem> = buildList {
    // This sends the opposite of the current state, so the same item both pins and unpins.
    add(MenuItem(if (brain.isPinned) "Unpin" else "Pin", { onAction(BrainAction.SetPinned(brain.id, !brain.isPinned)) }))
    add(MenuItem("Rename", { onAction(BrainAction.RenameClicked(brain.id)) }))
    // Delete is only offered where the Brain's permissions allow it.
    if (brain.permissions.canDelete) {
        add(MenuItem("Delete", { onAction(BrainAction.DeleteClicked(brain.id)) }, destructive = true, leadingDivider = true))
    }
}

/** The subtitle line: how many Brains and documents the workspace holds. */
private fun libraryLine(state: BrainUiState): String? {
    // Nothing to report until the list has loaded.
    if (state.content != ContentState.Loaded) return null
    // When documentTotal is null the subtitle counts Brains only. Otherwise it counts Brains and
    // files, and always passes volumes as 0.
    return when (val files = state.documentTotal) {
        null -> Strings.brainCount(state.brains.size)
        else -> Strings.libraryHoldings(state.brains.size, files, volumes = 0)
    }
}
