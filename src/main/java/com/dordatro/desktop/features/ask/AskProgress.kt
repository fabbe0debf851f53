package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.domain.chat.MessageCitation
import com.dordatro.desktop.core.search.assemble.SourceRange
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.PageButton
import com.dordatro.desktop.ui.components.PageButtonStyle
import com.dordatro.desktop.ui.components.ProgressRail
import com.dordatro.desktop.ui.components.RailArrowLabels
import com.dordatro.desktop.ui.components.RailFile
import com.dordatro.desktop.ui.components.RailFileState
import com.dordatro.desktop.ui.components.RailStatus
import com.dordatro.desktop.ui.components.RailStoppedNote

/** How many places a source card lists before it says how many more. */
private const val MAX_CARD_PLACES = 2

private val SOURCE_ARROWS = RailArrowLabels(
    more = "More sources",
    earlier = "Earlier sources",
)

/**
 * A card is labelled with the file's extension, kept short so it reads like a
 * type token — `PDF`, `DOCX`. Names without a usable one read as `DOC`.
 */
private const val MAX_TYPE_LETTERS = 4

/**
 * The run's progress rail, reading live [activity]. While [liveTimer] is on and
 * the run is still going, the rail's elapsed timer ticks itself.
 */
@Composable
fun RunRail(
    activity: RunActivity,
    message: AskMessageItem?,
    onAction: (AskAction) -> Unit,
    activeOrdinal: Int?,
    onHover: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    /** Animate the rail in. */
    enter: Boolean = false,
    /** True while the run is the streaming one; the rail's timer ticks itself. */
    liveTimer: Boolean = false,
) {
    val view = RailView.of(activity, message)
    // Only a still-running pass ticks; a finished answer's time is frozen.
    val startedAt = activity.startedAt?.takeIf { liveTimer && view.status == RailStatus.Running }
    // Keyed on startedAt, so the provider is rebuilt only when the run start changes or ticking
    // stops. It is null for a finished or non-live run, which leaves the timer still.
    // coerceAtLeast(0) keeps a wall clock set back below the start from showing negative time.
    val elapsedProvider: (() -> Long)? = remember(startedAt) {
        startedAt?.let { started ->
            { (System.currentTimeMillis() - started.toEpochMilli()).coerceAtLeast(0L) }
        }
    }
    Column(modifier) {
        ProgressRail(
            view.status,
            view.title,
            view.steps,
            view.stepsDescription,
            view.files,
            view.tokens,
            view.announcement,
            "Answer progress",
            animateIn = enter,
            elapsedMsProvider = elapsedProvider,
            secondsLabel = Strings::railSeconds,
            extraFiles = activity.moreFiles.takeIf {
                // Once the run is done, the count of files not listed is dropped.
                it > 0 && view.status != RailStatus.Done
            }?.let(Strings::railMoreFiles),
            sourceTitle = view.summary,
            showStepsLabel = "Show Steps",
            hideStepsLabel = "Hide Steps",
            // The lowest ordinal of the file the hovered citation belongs to.
            focusedFileOrdinal = fileOrdinals(message, activeOrdinal).minOrNull()?.toString(),
            onFileFocused = { ordinal -> onHover(ordinal?.toIntOrNull()) },
            // A click on a file hands it to the pane as a citation click.
            onFileClick = message
                ?.takeIf { it.citations.isNotEmpty() }
                ?.let { answered ->
                    { ordinal: String ->
                        ordinal.toIntOrNull()?.let { onAction(AskAction.CitationClicked(answered.id, it)) }
                    }
                },
            fileArrows = SOURCE_ARROWS,
        )
        // The note and its Retry sit below the rail only for a stopped run.
        if (view.status == RailStatus.Stopped) {
            StoppedNote(onAction)
        }
    }
}

/**
 * The finished answer's rail: settled, it says how many files the answer drew
 * on and lists each one with the places it cited.
 */
@Composable
fun FinishedRail(
    message: AskMessageItem,
    onAction: (AskAction) -> Unit,
    activeOrdinal: Int?,
    onHover: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same text serves as the visible title and the announcement.
    val title = Strings.railAnswered(citedFiles(message))
    ProgressRail(
        RailStatus.Done,
        title,
        emptyList(),
        "",
        sourceCards(message),
        emptyList(),
        title,
        "Answer progress",
        modifier,
        focusedFileOrdinal = fileOrdinals(message, activeOrdinal).minOrNull()?.toString(),
        onFileFocused = { ordinal -> onHover(ordinal?.toIntOrNull()) },
        onFileClick = { ordinal ->
            ordinal.toIntOrNull()?.let { onAction(AskAction.CitationClicked(message.id, it)) }
        },
        fileArrows = SOURCE_ARROWS,
    )
}

@Composable
private fun StoppedNote(onAction: (AskAction) -> Unit) {
    RailStoppedNote(
        text = "Stopped before an answer was written. What finished is kept above.",
        trailing = {
            val retry = remember(onAction) { { onAction(AskAction.RetryClicked) } }
            PageButton("Retry", retry, style = PageButtonStyle.Quiet, enabled = true)
        },
    )
}

/**
 * An exhaustive when over the enum, so a new step will not compile until it has a label.
 */
internal fun stepLabel(step: ProgressStep): String = when (step) {
    ProgressStep.INSPECT -> "Inspect"
    ProgressStep.READ -> "Read"
    ProgressStep.SUMMARISE -> "Summarise"
    ProgressStep.CHECK -> "Check"
}

/**
 * One card per file the answer's citations came from, with the places each
 * one cited said compactly.
 */
fun sourceCards(message: AskMessageItem): List<RailFile> {
    // groupBy keeps the order in which each file is first cited, so cards follow citation order.
    val files = message.citations.groupBy { it.source.documentId }.values
    return files.map { quotes ->
        val first = quotes.first()
        val name = first.source.documentDisplayName
        // The distinct places; a place cited twice is told once.
        val places = quotes.map(::shortPlace).distinct()
        val shown = places.take(MAX_CARD_PLACES).joinToString(", ")
        // With five distinct places the card shows two and says three more. With two or fewer,
        // hidden is zero or below and every place shows.
        val hidden = places.size - MAX_CARD_PLACES
        val cited = if (hidden > 0) Strings.railPlacesMore(shown, hidden) else shown
        // The key is the ordinal of the file's first citation. Clicks and hovers hand that ordinal
        // back, and fileOrdinals turns it into the whole file again.
        RailFile(
            key = first.ordinal.toString(),
            name = name,
            ext = typeLabel(name),
            state = RailFileState.Cited,
            meta = if (files.size > 1) Strings.railCitedPlaces(places.size) else Strings.railCitedAt(cited),
            title = Strings.railSourceLabel(name, cited),
        )
    }
}

/** How many distinct files the answer's citations point into. */
fun citedFiles(message: AskMessageItem): Int =
    message.citations.distinctBy { it.source.documentId }.size

/**
 * The ordinals of every citation in the same file as the citation with
 * [ordinal]; empty when there is no such citation.
 */
fun fileOrdinals(message: AskMessageItem?, ordinal: Int?): Set<Int> {
    if (message == null) return emptySet()
    // A null or unmatched ordinal finds no citation, which leaves nothing to highlight.
    val document = message.citations.firstOrNull { it.ordinal == ordinal }?.source?.documentId
        ?: return emptySet()
    return message.citations.filter { it.source.documentId == document }.map { it.ordinal }.toSet()
}

/**
 * The when is an expression, so it compiles only while every SourceRange kind has a branch. A new
 * kind needs its own short form here.
 */
private fun shortPlace(citation: MessageCitation): String = when (val range = citation.source.range) {
    is SourceRange.PdfPages ->
        if (range.firstPage == range.lastPage) {
            Strings.sourceRangeShortPage(range.kind, range.firstPage)
        } else {
            Strings.sourceRangeShortPages(range.kind, range.firstPage, range.lastPage)
        }
    is SourceRange.MarkdownLines ->
        if (range.firstLine == range.lastLine) {
            Strings.sourceRangeShortLine(range.firstLine)
        } else {
            Strings.sourceRangeShortLines(range.firstLine, range.lastLine)
        }
    is SourceRange.Paragraphs ->
        if (range.firstParagraph == range.lastParagraph) {
            Strings.sourceRangeShortParagraph(range.firstParagraph)
        } else {
            Strings.sourceRangeShortParagraphs(range.firstParagraph, range.lastParagraph)
        }
}

/**
 * The file's extension as it reads in a card — `PDF`, `DOCX` — bounded so a
 * stray dotted name can't stretch the badge, falling back to `DOC` when the
 * name carries nothing workable.
 */
fun typeLabel(name: String): String {
    // "report.pdf" gives PDF and "a.tar.gz" gives GZ. "notes", "file." and "x.backup" (six
    // letters) all fall back to DOC.
    val ext = name.substringAfterLast('.', missingDelimiterValue = "")
        .uppercase()
        .takeIf { it.isNotEmpty() && it.length <= MAX_TYPE_LETTERS && it.all(Char::isLetterOrDigit) }
    return ext ?: "DOC"
}
