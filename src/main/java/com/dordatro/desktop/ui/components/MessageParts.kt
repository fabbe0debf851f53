package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.cssLines
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.LocalReduceMotion

/**
 * Annotation tag for a `[n]` citation marker; its item is the marker's index in the
 * answer's list of markers, so the click handler maps back to the exact citation.
 */
private const val MARKER_ANNOTATION = "citation-instance"
/**
 * The fraction of the answer font size used as the paragraph gap.
 */
private const val ANSWER_PARAGRAPH_EM = 0.75f

// Block gaps between answer parts.
val HEADING_GAP_ABOVE: Dp = 28.dp
val HEADING_GAP_BELOW: Dp = 8.dp
val HEADING_GAP_STACKED: Dp = 16.dp
val LIST_ITEM_GAP: Dp = 6.dp
val NESTED_ITEM_GAP: Dp = 4.dp
private const val THIRD_LEVEL = 3

// Geometry and motion of the citation marker pill. Its width is computed from the label,
// so it does not move the words around it while it animates.
private const val PILL_HEIGHT = 16F
/**
 * Minimum content width, so a one-digit pill is still at least as wide as it is tall.
 */
private const val PILL_MIN = 16F
private const val PILL_PADDING = 4F
private const val PILL_MARGIN = 2F
private const val PILL_DIGIT = 6F
private const val PILL_WASH = 0.08f
/**
 * Shared duration of the colour and lift animations.
 */
private const val PILL_MILLIS = 300
private const val PILL_RAISE = 1F

/**
 * Renders an assistant answer: paragraphs, headings, list items, table rows, tables,
 * comparisons, metric groups, charts and code blocks, stacked with gaps from [gapAbove].
 * A `[1]` marker renders as an inline pill (see [markerPills]); activating one reports the
 * marker via [onMarkerClick].
 */
@Composable
fun MessageParts(
    parts: List<MessagePart>,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink = MarkerLink(),
) {
    val body = answerStyle()
    val gap = answerParagraphGap()
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        parts.forEachIndexed { index, part ->
            Spacer(Modifier.height(gapAbove(parts.getOrNull(index - 1), part, gap)))
            when (part) {
                // A heading carries heading semantics so assistive technology can navigate by it.
                // Inline, so pills and links inside it keep working.
                is MessagePart.Heading -> InlineText(
                    part.inlines, answerHeadingStyle(part.level), onMarkerClick,
                    Modifier.semantics { heading() }, link,
                )
                is MessagePart.Paragraph -> InlineText(part.inlines, body, onMarkerClick, link = link)
                is MessagePart.ListItem -> Row(
                    // Nesting indents the item by one large spacing step per level.
                    modifier = Modifier.padding(start = DordatroSpacing.lg * part.depth),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The bullet uses the body style, so it lines up with the first line of the
                    // item.
                    Text(part.bullet, style = body, color = DordatroTheme.colors.content)
                    InlineText(
                        part.inlines, body, onMarkerClick,
                        modifier = Modifier.padding(start = DordatroSpacing.sm),
                        link = link,
                    )
                }
                is MessagePart.TableRow -> Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    val style = plainRowStyle(part.header)
                    part.cells.forEach { cell ->
                        InlineText(
                            cell, style, onMarkerClick,
                            modifier = Modifier.weight(1F).padding(end = DordatroSpacing.sm),
                            link = link,
                        )
                    }
                }
                // A table → a grid.
                is MessagePart.Table -> key(index) { AnswerTable(part, onMarkerClick, link) }
                // A comparison, metric groups or chart → its semantic form, with the table toggle.
                is MessagePart.Comparison -> key(index) {
                    ViewAsTableSwitch(
                        part.table, onMarkerClick, link, "View as comparison",
                    ) { AnswerComparison(part, onMarkerClick, link) }
                }
                is MessagePart.MetricGroups -> key(index) {
                    ViewAsTableSwitch(
                        part.table, onMarkerClick, link, "View as groups",
                    ) { AnswerMetricGroups(part, onMarkerClick, link) }
                }
                is MessagePart.Chart -> key(index) {
                    ViewAsTableSwitch(
                        part.table, onMarkerClick, link, "View as chart",
                    ) { AnswerChart(part, onMarkerClick) }
                }
                is MessagePart.Code -> Text(
                    part.text,
                    style = DordatroTheme.type.reading.copy(fontFamily = FontFamily.Monospace),
                    color = DordatroTheme.colors.content,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(DordatroShapes.control)
                        .background(DordatroTheme.colors.surfaceRaised)
                        .padding(DordatroSpacing.sm),
                )
            }
        }
    }
}

/**
 * A selectable run of inline parts: styled text, links and citation pills.
 */
@Composable
fun InlineText(
    inlines: List<InlinePart>,
    style: TextStyle,
    onMarkerClick: (CitationMarker) -> Unit,
    modifier: Modifier = Modifier,
    link: MarkerLink = MarkerLink(),
) {
    val c = DordatroTheme.colors

    // The answer's markers, in order: each pill's key suffixes its index, and the click
    // lands on the same index.
    val markers = inlines.mapNotNull { it.marker }

    val annotated = buildAnnotatedString {
        for (part in inlines) {
            val span = SpanStyle(
                color = if (part.link != null) c.ink else c.content,
                fontWeight = if (part.bold) FontWeight.SemiBold else null,
                fontStyle = if (part.italic) FontStyle.Italic else null,
                fontFamily = if (part.code) FontFamily.Monospace else null,
                textDecoration = if (part.link != null) TextDecoration.Underline else null,
            )
            when {
                // A marker renders as a pill (below) — not a stretch of text, so it leaves
                // no text span: the line reflows around a fixed-size box instead.
                part.marker != null -> {
                    // Equal markers share the index of their first occurrence, so each of them
                    // uses that first marker's pill and click.
                    val at = markers.indexOf(part.marker)
                    // The item is the index as text, and the click handler turns it back with
                    // toInt() to look up markers.
                    pushStringAnnotation(MARKER_ANNOTATION, "$at")
                    // The placeholder text is the label without brackets. It occupies the
                    // annotated range, so a tap on the pill resolves to this annotation.
                    appendInlineContent(markerId(at), citationDisplayLabel(part.text.trim('[', ']')))
                    pop()
                }
                part.link != null -> {
                    pushStringAnnotation(LINK_ANNOTATION, part.link)
                    withStyle(span) { append(part.text) }
                    pop()
                }
                else -> withStyle(span) { append(part.text) }
            }
        }
    }

    val uriHandler = LocalUriHandler.current
    // Unstyled runs take the content colour whatever colour the passed style carries.
    val textStyle = style.copy(color = c.content)
    val pills = markerPills(markers, link, onMarkerClick)
    // The handler is rebuilt only when the text, callback, markers or URI handler change.
    val onClick: (Int) -> Unit = remember(annotated, onMarkerClick, markers, uriHandler) {
        { offset: Int ->
            // A tap past the end of the text can report an offset beyond its last character.
            val at = offset.coerceIn(0, (annotated.length - 1).coerceAtLeast(0))
            // A collapsed range at the offset picks the annotation covering the tapped character.
            annotated.getStringAnnotations(MARKER_ANNOTATION, at, at).firstOrNull()
                ?.let { onMarkerClick(markers[it.item.toInt()]) }
            // Marker and link annotations never overlap, because each part takes only one branch
            // above. A tap therefore does at most one of the two things.
            annotated.getStringAnnotations(LINK_ANNOTATION, at, at).firstOrNull()
                ?.let { uriHandler.openUri(it.item) }
        }
    }
    SelectableAnnotatedText(annotated, textStyle, modifier, pills, onClick)
}

/** Key of a marker's inline pill, shared by the text and the pills map — one function, or
 *  the two sides drift apart and a marker silently loses its pill. */
private fun markerId(index: Int) = "marker-$index"

@Composable
fun answerStyle(): TextStyle = DordatroTheme.type.answer

// Heading sizes by level: levels 1–2, level 3, and every deeper level.
@Composable
fun answerHeadingStyle(level: Int): TextStyle {
    val base = DordatroTheme.type.title
    return when {
        // Level 0 and negative levels fall in here with levels 1 and 2.
        level <= 2 -> base.copy(fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
        level == THIRD_LEVEL -> base.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 22.sp)
        else -> base.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp)
    }
}

// A header row is the plain row's table cell style in SemiBold.
@Composable
private fun plainRowStyle(header: Boolean): TextStyle {
    val style = tableCellStyle()
    return if (header) style.copy(fontWeight = FontWeight.SemiBold) else style
}

/** The gap above [part]: none for the first part, a generous one above a heading, a small
 *  one below it, the tight one between list items, [paragraphGap] everywhere else. */
fun gapAbove(previous: MessagePart?, part: MessagePart, paragraphGap: Dp): Dp = when {
    previous == null -> 0.dp
    // The previous-heading check comes first, so a heading directly under a heading gets the
    // stacked gap, not the larger gap above.
    previous is MessagePart.Heading -> if (part is MessagePart.Heading) HEADING_GAP_STACKED else HEADING_GAP_BELOW
    part is MessagePart.Heading -> HEADING_GAP_ABOVE
    // Consecutive bullets sit closer together than paragraphs.
    previous is MessagePart.ListItem && part is MessagePart.ListItem ->
        if (part.depth > 0) NESTED_ITEM_GAP else LIST_ITEM_GAP
    else -> paragraphGap
}

/** The paragraph gap: 0.75 em of the answer font size. */
@Composable
private fun answerParagraphGap(): Dp {
    val density = LocalDensity.current
    // With a 16sp answer font the gap is 12sp, which is 12dp at a font scale of 1.
    return with(density) { (DordatroTheme.type.answer.fontSize * ANSWER_PARAGRAPH_EM).toDp() }
}

/**
 * The inline markers, as components: each key maps to a fixed-size placeholder holding a pill
 * bound to its marker. The width is computed from the label length, so the surrounding line
 * never re-breaks.
 */
@Composable
fun markerPills(
    markers: List<CitationMarker>,
    link: MarkerLink,
    onMarkerClick: (CitationMarker) -> Unit,
): Map<String, InlineTextContent> =
    markers.withIndex().associate { (index, marker) ->
        val label = citationDisplayLabel(marker.label)
        // The width is in sp, so it scales with the text. Label "3": 6·1+8 = 14, raised to 16,
        // plus 4 gives 20sp. Label "12": 6·2+8 = 20, plus 4 gives 24sp.
        val width = (PILL_PADDING + maxOf(PILL_MIN, PILL_DIGIT * label.length + 8F)).sp
        markerId(index) to InlineTextContent(
            Placeholder(width, PILL_HEIGHT.sp, PlaceholderVerticalAlign.TextCenter),
        ) {
            // The pill is lit when the shared link reports this marker's ordinal as active, even
            // without a hover of its own.
            val reported = marker.ordinal in link.active
            // The pill reports its marker while hovered and opens it when clicked; without a
            // hover listener it reports nothing.
            val onHover = link.onHover?.let { hover ->
                remember(hover, marker) {
                    { over: Boolean -> hover(if (over) marker.ordinal else null) }
                }
            }
            // Keyed on the marker, so the click always reports the marker this pill was built for.
            val pickMarker = remember(onMarkerClick, marker) { { onMarkerClick(marker) } }
            CitationPill(label, reported, onHover, pickMarker)
        }
    }

// One citation marker pill: its own hover and click target.
@Composable
private fun CitationPill(
    label: String,
    hot: Boolean,
    onHover: ((Boolean) -> Unit)?,
    onClick: () -> Unit,
) {
    val c = DordatroTheme.colors
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Reports hover changes; a null [onHover] makes this a no-op.
    LaunchedEffect(hovered) { onHover?.invoke(hovered) }
    val lit = hot || hovered
    val motionless = LocalReduceMotion.current
    val paper by animateColorAsState(
        if (lit) c.content else c.content.copy(alpha = PILL_WASH),
        animationSpec = tween(if (motionless) 0 else PILL_MILLIS), label = "pillPaper",
    )
    val ink by animateColorAsState(
        if (lit) c.surface else c.contentSecondary,
        animationSpec = tween(if (motionless) 0 else PILL_MILLIS), label = "pillInk",
    )
    // A small lift while lit, eased with the design system's settle curve.
    val rise by animateFloatAsState(
        if (lit) -PILL_RAISE else 0F,
        animationSpec = tween(if (motionless) 0 else PILL_MILLIS, easing = DordatroMotion.settle),
        label = "pillRise",
    )
    // The outer box fills the placeholder and centres the pill in it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier
                .padding(horizontal = PILL_MARGIN.dp)
                .fillMaxHeight()
                .fillMaxWidth()
                // The lift comes after sizing: the pill keeps its line position, only the
                // paint moves.
                .graphicsLayer { translationY = (rise - PILL_RAISE) * density }
                .clip(RoundedCornerShape(5.dp))
                .background(paper)
                // Hover and click share one interaction source; the click shows no indication.
                .hoverable(source)
                .handCursor()
                .clickable(source, indication = null, onClickLabel = null, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = Strings.citationMarkerLabel(label) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                // Line height equal to the font size keeps the label compact inside the pill.
                style = TextStyle(
                    fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    fontFamily = DordatroTheme.type.caption.fontFamily,
                    lineHeight = 10.sp,
                ).cssLines(),
                color = ink,
                maxLines = 1,
            )
        }
    }
}

/** Annotation tag for an inline link; its item is the target URL. */
private const val LINK_ANNOTATION = "link"
