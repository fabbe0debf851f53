package com.dordatro.desktop.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroAccent
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import org.jetbrains.skia.Image as SkiaImage

/** Separates the locator from its context: a middle dot. */
private const val SEPARATOR = "\u00b7"

/** A capsule bearing a citation label, inked when selected. */
@Composable
fun CitationPill(label: String, selected: Boolean, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    Box(
        modifier = modifier
            .clip(DordatroShapes.pill)
            .background(if (selected) colors.ink else colors.inkWash)
            .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xxs),
        contentAlignment = Alignment.TopStart,
    ) {
        AppText(
            text = label,
            role = TextRole.Caption,
            tone = if (selected) ContentTone.OnInk else ContentTone.Ink,
            maxLines = 1,
        )
    }
}

/**
 * The icon for one source: route pill, document name, locator, and the quoted evidence. Without an
 * [excerpt], [unavailableText] shows in its place when given.
 */
@Composable
fun SourceCard(
    label: String,
    documentName: String,
    locator: String,
    excerpt: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    unavailableText: String? = null,
    context: String? = null,
) {
    val colors = DordatroTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // The shadow comes before the clip so it draws outside the rounded shape instead of being cut
    // off. Hover and click share one interaction source, and the ripple is off, so the only hover
    // feedback is the background tint, which a selected card suppresses.
    val composed = modifier
        .fillMaxWidth()
        .then(if (selected) Modifier.shadow(DordatroSizes.shadowCard, DordatroShapes.pane) else Modifier)
        .clip(DordatroShapes.pane)
        .background(if (hovered && !selected) colors.hover else colors.surfaceCard)
        .border(DordatroSizes.hairline, if (selected) colors.ink else colors.hairline, DordatroShapes.pane)
        .hoverable(interactionSource)
        .handCursor()
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)

    // Merging descendants makes a screen reader announce the card as one selectable button. A null
    // context drops out of the description, and the excerpt is never read in it.
    Column(
        modifier = composed
            .semantics(mergeDescendants = true) {
                this.selected = selected
                role = Role.Button
                contentDescription = listOfNotNull(label, documentName, locator, context).joinToString(", ")
            }
            .padding(DordatroSpacing.md),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CitationPill(label, selected)
            Spacer(Modifier.size(DordatroSpacing.sm))
            AppText(
                text = documentName,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }
        // The resolved locator plus, when available, a short context.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
            LocatorLabel(locator, tone = ContentTone.Secondary)
            if (context != null) {
                AppText(SEPARATOR, role = TextRole.Caption, tone = ContentTone.Secondary)
                AppText(context, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
            }
        }
        // An excerpt takes precedence over unavailableText. With both null, neither line renders.
        if (excerpt != null) {
            AppText(quoted(excerpt), role = TextRole.Excerpt, selectable = true)
        } else if (unavailableText != null) {
            AppText(unavailableText, role = TextRole.Caption, tone = ContentTone.Secondary)
        }
    }
}

/** The quotation marks enclosing evidence — built from escapes so no foreign glyph enters the source. */
fun quoted(text: String): String = "\u201c$text\u201d"

/**
 * The icon for a single chat message. A person's message renders as a bubble followed by [footer].
 * An assistant's answer renders after an optional [lead] as selectable text, then a row with
 * [actionsStart] and [actions], then [footer]. [actions] show while the message is hovered, while
 * they hold focus, or when [actionsPinned] is set.
 *
 * With [parts], the answer renders through [MessageParts]. Otherwise, when [markers] is empty, the
 * whole text renders as a normal selectable body; with markers, each `[label]` occurrence becomes
 * its own clickable `citation` annotation drawn as an inline marker pill.
 */
@Composable
fun MessageBlock(
    text: String,
    fromPerson: Boolean,
    modifier: Modifier = Modifier,
    lead: (@Composable () -> Unit)? = null,
    markers: List<CitationMarker> = emptyList(),
    onMarkerClick: (CitationMarker) -> Unit = {},
    actions: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    actionsStart: (@Composable () -> Unit)? = null,
    actionsPinned: Boolean = false,
    parts: List<MessagePart>? = null,
    markerLink: MarkerLink = MarkerLink(),
) {
    // The person's branch tracks no hover, and its actions go to the bubble as is.
    if (fromPerson) {
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            PersonBubble(text, actions = actions)
            footer?.invoke()
        }
    } else {
        val interactionSource = remember { MutableInteractionSource() }
        val hovered by interactionSource.collectIsHoveredAsState()
        // This starts false and follows `hasFocus`, so it stays true while any child of the
        // actions box holds focus.
        var actionsFocused by remember { mutableStateOf(false) }
        AnswerRow(modifier.hoverable(interactionSource)) {
            lead?.invoke()
            // Only the body is selectable. The lead, actions and footer sit outside this
            // container.
            SelectionContainer {
                if (parts != null) {
                    MessageParts(parts, onMarkerClick, markerLink)
                } else {
                    AnswerText(text, markers, onMarkerClick, markerLink)
                }
            }
            // The spacer and row appear only when at least one slot is given, so a bare answer
            // adds no trailing gap.
            if (actions != null || actionsStart != null) {
                // Two slots: [actionsStart] leads, then [actions], which stay invisible unless the
                // message is hovered, the actions hold focus, or they are pinned.
                Spacer(Modifier.height(DordatroSpacing.md))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    actionsStart?.invoke()
                    // Hiding uses alpha rather than leaving the actions out. This keeps their
                    // space reserved, so the row doesn't shift on hover, and keeps them in the
                    // focus order, so tabbing onto them sets actionsFocused and reveals them.
                    if (actions != null) {
                        // Tracks focus so keyboard users can reveal the hidden actions.
                        Box(
                            modifier = Modifier
                                .onFocusChanged { actionsFocused = it.hasFocus }
                                .graphicsLayer { alpha = if (hovered || actionsFocused || actionsPinned) 1f else 0f },
                        ) {
                            actions()
                        }
                    }
                }
            }
            // The gap above the footer exists only when there is a footer.
            footer?.let {
                Spacer(Modifier.height(DordatroSpacing.sm))
                it()
            }
        }
    }
}

/**
 * The answer body: selectable prose where each `[label]` becomes a clickable `citation` annotation
 * carrying the marker's ordinal, drawn as inline content with a `marker-<index>` id. At click time
 * the offset resolves through `getStringAnnotations(MARKER_TAG, …)`, and the item's ordinal maps
 * back to the matching marker. No markers means a plain [Text].
 */
@Composable
private fun AnswerText(
    text: String,
    markers: List<CitationMarker>,
    onMarkerClick: (CitationMarker) -> Unit,
    link: MarkerLink,
) {
    val colors = DordatroTheme.colors
    val textStyle = answerStyle()

    // Build the annotated string per occurrence so two `[1]`s stay distinct, and keep the ordered
    // marker list in lockstep with the pushed annotations for inline-content lookup.
    val ordered = ArrayList<CitationMarker>()
    val annotated = buildAnnotatedString {
        var cursor = 0
        // Labels are escaped so brackets and any regex metacharacters in them match literally.
        // With no markers the pattern is empty, so it falls back to "(?!)", which never matches
        // and leaves the text unchanged.
        val pattern = markers.joinToString("|") { Regex.escape("[" + it.label + "]") }.let { Regex(it.ifEmpty { "(?!)" }) }
        pattern.findAll(text).forEach { m ->
            append(text.substring(cursor, m.range.first))
            // This cannot fail, because every match came from some marker's bracketed label. When
            // two markers share a label, the first one in the list wins.
            val marker = markers.first { "[" + it.label + "]" == m.value }
            // The annotation carries the ordinal for click lookup; the pill is drawn as inline content.
            pushStringAnnotation(MARKER_TAG, marker.ordinal.toString())
            // The id suffix is read before `ordered` grows, so "marker-N" always names
            // `ordered[N]`. For example, the third occurrence gets "marker-2" and is then appended
            // at index 2.
            appendInlineContent("marker-${ordered.size}", citationDisplayLabel(marker.label))
            ordered += marker
            pop()
            // `range.last` is inclusive, so copying resumes just past the closing bracket.
            cursor = m.range.last + 1
        }
        // This appends the tail after the last match, or the whole text when nothing matched.
        append(text.substring(cursor))
    }
    // With no markers the annotated string equals the input, so plain text is enough.
    if (markers.isEmpty()) {
        Text(text = annotated, color = colors.content, style = textStyle)
    } else {
        // The click offset is clamped to the last character, or to 0 for empty text, before the
        // annotation lookup. The annotation's ordinal maps back to the first marker with that
        // ordinal, and clicks outside a marker do nothing.
        SelectableAnnotatedText(
            text = annotated,
            style = textStyle.copy(color = colors.content),
            inlineContent = markerPills(ordered, link, onMarkerClick),
            onTapOffset = { offset ->
                val safe = offset.coerceIn(0, (annotated.length - 1).coerceAtLeast(0))
                val hit = annotated.getStringAnnotations(MARKER_TAG, safe, safe).firstOrNull()
                hit?.let { annotation -> markers.firstOrNull { it.ordinal == annotation.item.toInt() }?.let(onMarkerClick) }
            },
        )
    }
}

/** The brand mark at [size], tinted with [tint] or, when unspecified, the theme's ink. */
@Composable
fun ElephantMark(size: Dp = MARK_DEFAULT_SIZE, modifier: Modifier = Modifier, tint: Color = Color.Unspecified) {
    // A missing mark asset renders nothing.
    val painter = elephantMarkPainter ?: return
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier.size(size),
        colorFilter = ColorFilter.tint(tint.takeOrElse { DordatroTheme.colors.ink }),
    )
}

/** A palette option's swatch: a dot in the accent's ink colour. */
@Composable
fun AccentSwatch(accent: DordatroAccent, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    Box(
        modifier
            .size(DordatroSizes.iconSize)
            .clip(DordatroShapes.pill)
            .background(accent.ink(colors.isDark))
            .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pill),
    )
}

/**
 * The workspace switcher: a trigger row showing an [InitialsBadge], the active name, and a chevron.
 * Activation opens an [AppMenu] listing the workspaces, then [extraItems]. Choosing the
 * already-active workspace selects nothing.
 */
@Composable
fun WorkspaceSwitcher(
    activeName: String,
    workspaces: List<WorkspaceChoice>,
    onSelect: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    extraItems: List<MenuItem> = emptyList(),
) {
    // The active workspace stays listed but its action is a no-op. Only the first extra item gets
    // `leadingDivider = true`, and an empty extraItems adds nothing.
    val menuItems = workspaces.map { choice ->
        // Choosing the already-active workspace selects nothing.
        MenuItem(choice.name, { if (!choice.active) onSelect(choice.id) }, checked = choice.active)
    } + extraItems.mapIndexed { index, item -> if (index == 0) item.copy(leadingDivider = true) else item }
    // The trigger only opens the menu; closing happens through onDismiss.
    var open by remember { mutableStateOf(false) }
    Box(modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .heightIn(DordatroSizes.accountRowHeight)
                .clip(DordatroShapes.control)
                .background(if (open) DordatroTheme.colors.hover else Color.Transparent)
                .handCursor()
                .clickable(role = Role.Button, onClick = { open = true })
                .semantics { contentDescription = label }
                .padding(DordatroSpacing.sm, DordatroSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `take(1)` yields an empty badge for an empty name instead of throwing.
            InitialsBadge(activeName.take(1).uppercase(), highlighted = true)
            Text(
                text = activeName,
                modifier = Modifier.weight(1f),
                color = DordatroTheme.colors.content,
                style = DordatroTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
            InlineIcon(DordatroIcon.ChevronDown)
        }
        AppMenu(
            expanded = open,
            onDismiss = { open = false },
            items = menuItems,
        )
    }
}

/**
 * The onboarding reading specimen: a miniature conversation of real render-path parts — the
 * person's question, an assistant answer carrying a marker, and the selected source card.
 */
@Composable
fun ReadingSpecimen(
    question: String,
    answer: String,
    markerLabel: String,
    documentName: String,
    locator: String,
    excerpt: String,
    modifier: Modifier = Modifier,
    context: String? = null,
) {
    val colors = DordatroTheme.colors
    Column(
        modifier
            .fillMaxWidth()
            .clip(DordatroShapes.pane)
            .background(colors.surface)
            .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pane)
            .padding(DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        MessageBlock(text = question, fromPerson = true)
        // Ordinal 1 is what a click on the specimen's marker resolves to. Every "[markerLabel]" in
        // the answer becomes a pill.
        MessageBlock(text = answer, fromPerson = false, markers = listOf(CitationMarker(markerLabel, 1)))
        // The specimen shows the source selected; clicking it does nothing.
        SourceCard(markerLabel, documentName, locator, excerpt, selected = true, onClick = {}, context = context)
    }
}

/** Annotation tag for citation markers. */
private const val MARKER_TAG = "citation"

private val MARK_DEFAULT_SIZE = 64.dp

/**
 * The path is resolved by a class loader, so it is relative to the classpath root and takes no
 * leading slash.
 */
private const val MARK_RESOURCE = "icons/elephant-mark.png"

/** The mark asset, decoded once on first use; null when the resource is missing. */
private val elephantMarkPainter: Painter? by lazy {
    // A null class loader or a missing resource both yield null. `use` closes the stream after
    // reading. Because the property is lazy, the result, null included, is computed once and never
    // retried.
    ElephantMarkResource::class.java.classLoader
        ?.getResourceAsStream(MARK_RESOURCE)
        ?.use { it.readBytes() }
        ?.let { bytes -> BitmapPainter(SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()) }
}
