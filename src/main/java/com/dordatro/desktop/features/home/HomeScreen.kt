package com.dordatro.desktop.features.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

import com.dordatro.desktop.core.domain.ids.BrainId
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.BrainCard
import com.dordatro.desktop.ui.components.CardGrid
import com.dordatro.desktop.ui.components.EmptyState
import com.dordatro.desktop.ui.components.HomeAskBox
import com.dordatro.desktop.ui.components.JobCardModel
import com.dordatro.desktop.ui.components.JobCards
import com.dordatro.desktop.ui.components.LoadingState
import com.dordatro.desktop.ui.components.NoticeBanner
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.DesignPage
import com.dordatro.desktop.ui.components.SectionHeading
import com.dordatro.desktop.ui.components.brainCardActions
import com.dordatro.desktop.ui.components.ContentState
import com.dordatro.desktop.ui.design.BrainIcons
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.PageSpace

import java.time.Instant

/** Grid size handed to the "Continue Working" [CardGrid]. */
private const val CONTINUE_WORKING_ROWS = 2

/**
 * Home: the workspace name (or "Home") as title, a library subline and a **New Brain** action.
 *
 *  - While the content state is unknown, a loading state is shown.
 *  - A library without Brains gets one [EmptyState] (Add Documents / Try a Sample / a trust line).
 *  - A loaded library shows one [NoticeBanner] row per Brain needing attention, a global Ask box,
 *    the "Start with" job cards when there are any, and the "Continue Working" Brain cards.
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    onBrainClick: (BrainId) -> Unit,
    onNewBrainClick: () -> Unit,
    onDismissAttention: (HomeAttention) -> Unit = {},
    onAddDocuments: () -> Unit = onNewBrainClick,
    onTrySample: (() -> Unit)? = null,
    onAskBrain: (BrainId) -> Unit = {},
    onAddFilesTo: (BrainId) -> Unit = {},
    lastQuestions: Map<BrainId, String> = emptyMap(),
    canAddFiles: (BrainId) -> Boolean = { true },
    jobs: List<JobCardModel> = emptyList(),
    now: Instant = Instant.now(),
    onAsk: (String) -> Unit = {},
    onAskTyping: () -> Unit = {},
) {
    // This is true only for Loaded; both Unknown and Empty count as not loaded for the page frame.
    val loaded = state.content == ContentState.Loaded
    DesignPage(
        title = state.workspaceName.ifBlank { "Home" },
        meta = libraryLine(state, now),
        actions = {
            PageButton(
                label = "New Brain",
                onClick = onNewBrainClick,
                style = PageButtonStyle.Secondary,
                icon = DordatroGlyphs.plus,
            )
        },
    ) {
        when (state.content) {
            // Not known yet: a loading state.
            ContentState.Unknown -> LoadingState(text = "Opening your library…")

            // Zero Brains: the single first-run surface.
            ContentState.Empty -> EmptyState(
                title = "Add your first documents to start asking questions",
                body = "You get answers that show the exact page they came from.",
                ctaLabel = "Add Documents",
                onCta = onAddDocuments,
                mark = { Image(imageVector = DordatroGlyphs.plus, contentDescription = null) },
                secondaryLabel = onTrySample?.let { "Try a Sample" },
                onSecondary = onTrySample,
                footnote = "Stays on this computer. Encrypted. Remove any time.",
            )

            ContentState.Loaded -> {
                // Digest: one full-width row per Brain needing attention.
                NeedsAttention(state.needsAttention, onBrainClick, onDismissAttention)

                // Global Ask box; it gets top spacing only when attention rows sit above it.
                HomeAskBox(
                    placeholder = "Ask anything about your documents…",
                    submitLabel = "Start a chat with this question",
                    onSubmit = onAsk,
                    onTyping = onAskTyping,
                    modifier = if (state.needsAttention.isEmpty()) {
                        // NeedsAttention draws nothing for an empty list. The Ask box then sits
                        // directly under the header with no extra gap.
                        Modifier
                    } else {
                        // NeedsAttention pads above its own column, so this padding separates the
                        // Ask box from the last banner.
                        Modifier.padding(top = PageSpace.sectionTop)
                    },
                )

                // The heading is shown only with the cards, so an empty job list leaves no orphan
                // title.
                if (jobs.isNotEmpty()) {
                    SectionHeading(title = "Start with")
                    JobCards(cards = jobs)
                }

                // Continue Working: recent Brains as work cards.
                ContinueWorking(state.continueWorking, now, onBrainClick, onAskBrain, onAddFilesTo, lastQuestions, canAddFiles)
            }
        }
    }
}

/**
 * The page subtitle, shown only once content is loaded. Without a document total it falls back to
 * the Brain count; with one, it adds how recently a Brain was opened when that is known.
 */
private fun libraryLine(state: HomeUiState, now: Instant): String? {
    // Before content is loaded there is no subtitle, so the header never shows counts from an
    // unknown library.
    if (state.content != ContentState.Loaded) return null
    // Without a document total, only the Brain count is shown, even when a last-opened time is
    // known.
    val documents = state.documentTotal ?: return Strings.brainCount(state.brainTotal)
    // The first card in list order that has a time is used. No times are compared here, so the
    // order of continueWorking decides which Brain's time appears.
    val latest = state.continueWorking.firstNotNullOfOrNull { it.lastOpenedAt }
        ?: return Strings.libraryHoldings(state.brainTotal, documents, unreadable = 0)
    return Strings.homeLibraryLine(state.brainTotal, documents, Strings.relativeTime(latest, now))
}

/** Needs attention — one full-width [NoticeBanner] row per Brain needing attention. */
@Composable
private fun NeedsAttention(items: List<HomeAttention>, onBrainClick: (BrainId) -> Unit, onDismiss: (HomeAttention) -> Unit) {
    // Returning early also drops this column's top padding, which the Ask box's spacing depends
    // on.
    if (items.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = PageSpace.sectionTop),
        verticalArrangement = Arrangement.spacedBy(PageSpace.itemGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Dismissal hands back the whole attention item, not just its Brain id.
        items.forEach { attention ->
            NoticeBanner(
                text = emphasise(Strings.homeAttention(attention.unreadable, attention.name), attention.name),
                actionLabel = "Review them",
                onAction = { onBrainClick(attention.id) },
                dismissLabel = Strings.homeAttentionDismiss(attention.name),
                onDismiss = { onDismiss(attention) },
            )
        }
    }
}

/**
 * Continue Working — a [CardGrid] of Brain Cards. [lastQuestions] maps a Brain to its most recent
 * question; [canAddFiles] decides whether an empty Brain's card invites adding files.
 */
@Composable
private fun ContinueWorking(
    brains: List<HomeBrainCard>,
    now: Instant,
    onBrainClick: (BrainId) -> Unit,
    onAskBrain: (BrainId) -> Unit,
    onAddFilesTo: (BrainId) -> Unit,
    lastQuestions: Map<BrainId, String>,
    canAddFiles: (BrainId) -> Boolean,
) {
    // With no recent Brains, the heading is skipped as well, so no empty section appears.
    if (brains.isEmpty()) return

    SectionHeading(title = "Continue Working")

    CardGrid(items = brains, maxRows = CONTINUE_WORKING_ROWS) { brain ->
        // A Brain without loaded holdings is not treated as empty.
        val empty = brain.holdings?.let { it.total == 0 } ?: false
        val addable = canAddFiles(brain.id)
        BrainCard(
            name = brain.name,
            icon = BrainIcons.forBrain(brain.id.value),
            detail = brainLine(brain, now),
            lastLine = lastQuestions[brain.id]
                ?: if (empty) {
                    // This wording is for a user who cannot add files to the Brain. With no last
                    // question, it stays as an empty card with no add action.
                    if (addable) "No questions yet. Add files to start." else "Files appear here when a manager adds them"
                } else {
                    "No questions yet"
                },
            onOpen = { onBrainClick(brain.id) },
            actions = brainCardActions(
                brain.id,
                empty = empty,
                addable = addable,
                onAsk = onAskBrain,
                onAddFiles = onAddFilesTo,
            ),
            detailMark = brain.holdings?.unreadable
                ?.takeIf { it > 0 }
                ?.let(Strings::homeUnreadableMark),
            pinnedLabel = if (brain.isPinned) "Pinned" else null,
            hint = "Nothing to ask yet".takeIf { empty && addable },
            openLabel = Strings.brainCardOpen(brain.name),
        )
    }
}

/** Renders [mark] inside [text] in a semibold weight (e.g. a Brain name inside its sentence). */
private fun emphasise(text: String, mark: String): AnnotatedString =
    buildAnnotatedString {
        val start = text.indexOf(mark)
        // When the name is absent from the sentence, the text is shown without emphasis rather
        // than failing.
        if (start < 0) {
            append(text)
        } else {
            append(text.substring(0, start))
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(mark) }
            // Only the first occurrence of mark is styled; later repeats stay plain. An empty mark
            // matches at index 0 and leaves the whole text unstyled.
            append(text.substring(start + mark.length))
        }
    }

/**
 * A card's status line: unreadable documents first, then the document count with the last-opened
 * time, the count alone, or only the last-opened time; nothing when neither is known.
 */
private fun brainLine(brain: HomeBrainCard, now: Instant): String? {
    val holdings = brain.holdings
    val opened = brain.lastOpenedAt
    return when {
        // Unreadable documents take priority; a known last-opened time is dropped from the line in
        // that case.
        holdings != null && holdings.unreadable > 0 ->
            Strings.brainHoldings(holdings.total, holdings.unreadable)
        holdings != null && opened != null ->
            Strings.homeHoldingsOpened(holdings.total, Strings.relativeTime(opened, now))
        holdings != null -> Strings.documentCount(holdings.total)
        // This branch passes the raw instant, not the relative time used in the other branches.
        opened != null -> Strings.brainOpened(opened)
        else -> null
    }
}
