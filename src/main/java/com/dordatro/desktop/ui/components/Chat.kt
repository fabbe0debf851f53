package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroFonts
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.PageSpace
import com.dordatro.desktop.ui.design.cssLines

private const val SOURCES_PILL_BORDER_ALPHA = 0.45f

/** the largest share of the chat lane's width a person bubble may take */
private const val PERSON_BUBBLE_FRACTION = 0.74f

/** vertical padding inside a person bubble */
private val BUBBLE_PADDING_Y = 10.dp

private const val WORKING_DOT_COUNT = 3

private const val WORKING_DOT_RISE_FRACTION = 6

private const val WORKING_DOT_FALL_FRACTION = 3

private const val WORKING_PHRASE_MILLIS = 2_600L

/** the tips card's maximum width, narrower than the reading lane it sits inside */
private val TIPS_WIDTH = 460.dp

// ============================================================================
//  CHAT PRIMITIVES
//
//  The shared shapes of a conversation: the title bar over the reading lane,
//  the centered lane itself, the person's words filed right, the answer row,
//  the suggestion chips and the invitation that stands in for an empty thread.
// ============================================================================

/**
 * The 52dp title band of a thread on the surface color. The title reads as a single-line heading,
 * optional secondary text trails it in a fainter color, and trailing actions sit at the far end.
 */
@Composable
fun ChatTopBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    actions: @Composable (RowScope.() -> Unit)? = null,
) {
    val colors = DordatroTheme.colors
    Column(
        modifier
            .fillMaxWidth()
            .background(colors.surface),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                title,
                style = DordatroTheme.type.body.copy(
                    fontSize = 13.5.sp,
                ),
                color = colors.content,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).semantics { heading() },
            )
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = DordatroTheme.type.body.copy(fontSize = 12.5.sp),
                    color = colors.contentFaint,
                    maxLines = 1,
                )
            }

            // the label takes only what it needs; the spacer holds the actions to the right
            Spacer(Modifier.weight(1f))

            // Invoked with this row as receiver, so actions may use RowScope modifiers.
            actions?.invoke(this)
        }
    }
}

/**
 * The centered reading lane every thread shares: a fill wrapper centers a max-width column on the
 * host axis, so a thread reads at one measure. [narrow] selects the narrower lane width.
 */
@Composable
fun ChatLane(
    modifier: Modifier = Modifier,
    narrow: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = if (narrow) DordatroSizes.chatLaneNarrow else DordatroSizes.chatLane)
                .fillMaxWidth()
                .padding(horizontal = DordatroSpacing.xl),
            content = content,
        )
    }
}

/**
 * Fade the bottom [PageSpace.threadFade] of the content into the surface color: a transparent to
 * opaque gradient drawn over the content.
 */
@Composable
fun Modifier.threadFade(): Modifier {
    val paper = DordatroTheme.colors.surface
    return drawWithCache {
        // For a 600px box and a 40px fade, the gradient runs from 560 to 600. If the box is
        // shorter than the fade, top goes negative and the fade begins above the box.
        val top = size.height - PageSpace.threadFade.toPx()
        val fade = Brush.verticalGradient(
            listOf(paper.copy(alpha = 0f), paper),
            startY = top,
            endY = size.height,
        )
        onDrawWithContent {
            // Content is drawn first, so the gradient paints over it.
            drawContent()
            drawRect(fade, topLeft = Offset(0f, top))
        }
    }
}

/**
 * Hold the thread pinned to the newest turn as it streams, watching the viewport height and
 * whether the list can still scroll forward.
 */
@Composable
fun KeepThreadEnd(list: LazyListState) {
    // The effect restarts only when a different list state is passed, so the tracking variables
    // below live as long as that list.
    LaunchedEffect(list) {
        // Starting at zero makes the first measured height count as growth, so a thread that opens
        // already at its end gets pinned at once.
        var previousViewport = 0
        var wasAtEnd = false
        snapshotFlow { list.layoutInfo.viewportSize.height to list.canScrollForward }
            .collect { (viewport, canScrollForward) ->
                val growing = viewport > previousViewport
                // Scroll only when the viewport height changed and something now lies past it, and
                // only if the list was at its end at the last growth or the viewport is growing now.
                // A scroll by the person leaves the height as it is, so a list scrolled up stays
                // where it is.
                if (viewport != previousViewport && canScrollForward && (wasAtEnd || growing)) {
                    // totalItemsCount is one past the last index; the scroll settles at the list's
                    // very end.
                    list.scrollToItem(list.layoutInfo.totalItemsCount)
                }
                // wasAtEnd is recomputed only when the viewport grows, so it keeps the at-end
                // state from the most recent growth across later emissions where the height does
                // not grow.
                if (growing) wasAtEnd = !canScrollForward
                previousViewport = viewport
            }
    }
}

/**
 * A person bubble: the person's own words, filed right. The surface steps up from the paper
 * with a trimmed bottom-end corner, the one small break from a pure pill.
 *
 * On hover, or while focus is within it, an [actions] group appears beside the bubble's leading
 * side. It stays composed and only its alpha changes, so revealing it never reflows the bubble.
 * The hover zone covers both the actions and the bubble, so the pointer can move onto the actions
 * without hiding them.
 */
@Composable
fun PersonBubble(
    text: String,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    var actionsFocused by remember { mutableStateOf(false) }
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // The whole right column — actions gutter + bubble — is the hover zone. Because hovering
        // anywhere here keeps the group on, the cursor can travel from the bubble onto an icon.
        Row(
            Modifier.hoverable(source),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        ) {
            if (actions != null) {
                // Always composed (invisible at rest) so the bubble never jumps; alpha alone
                // reveals it. Focus-within drives the reveal for keyboard users.
                Box(
                    Modifier
                        .onFocusChanged { actionsFocused = it.hasFocus }
                        .graphicsLayer { alpha = if (hovered || actionsFocused) 1f else 0f },
                    contentAlignment = Alignment.TopStart,
                ) { actions() }
            }
            // This Box sits after the actions inside the inner row, so the actions stay on the
            // bubble's leading side.
            Box(
                Modifier
                    .widthIn(max = DordatroSizes.chatLane * PERSON_BUBBLE_FRACTION)
                    .clip(RoundedCornerShape(
                        DordatroSizes.chatBubbleCorner,
                        DordatroSizes.chatBubbleCorner,
                        DordatroSizes.chatBubbleTail,
                        DordatroSizes.chatBubbleCorner,
                    ))
                    .background(DordatroTheme.colors.inkWash)
                    .padding(horizontal = DordatroSpacing.lg, vertical = BUBBLE_PADDING_Y),
            ) {
                // Lets the person select and copy their own message.
                SelectionContainer {
                    Text(
                        text,
                        style = TextStyle(
                            fontFamily = DordatroFonts.sans,
                            fontSize = 15.sp,
                            lineHeight = 22.5.sp,
                        ).cssLines(),
                        color = DordatroTheme.colors.content,
                    )
                }
            }
        }
    }
}

/**
 * A chat answer row: a full-width column the answer renders into, flush with the lane.
 */
@Composable
fun AnswerRow(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(modifier.fillMaxWidth(), content = content)
}

/**
 * Turn a citation's raw label into the reader's short form by dropping a leading "S", so "S3"
 * reads as "3". A label that would become empty is kept as it is.
 */
fun citationDisplayLabel(label: String): String {
    // removePrefix drops only one leading "S", so "SS3" becomes "S3". A bare "S" would become
    // empty, so it stays "S".
    return label.removePrefix("S").ifEmpty { label }
}

/**
 * A suggestion chip: a small tappable example prompt. A pill on the card surface with a hairline
 * outline that fills to the hover color on a pointer enter; under keyboard focus the outline
 * thickens to the focus ring in ink. The ask glyph leads the single-line body text. The whole chip
 * is the click target, and it takes the hand cursor.
 */
@Composable
fun SuggestionChip(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    // One source feeds hoverable, the focus reading and clickable, so hover and focus come from
    // the same interactions.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    Row(
        modifier
            .heightIn(min = DordatroSizes.controlHeight)
            .clip(DordatroShapes.pill)
            .background(if (hovered) colors.hover else colors.surfaceCard)
            .border(
                if (focused && keyboardInUse()) DordatroSizes.focusRing else DordatroSizes.hairline,
                if (focused && keyboardInUse()) colors.ink else colors.hairline,
                DordatroShapes.pill,
            )
            .hoverable(source)
            .handCursor()
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        Icon(
            DordatroIcon.Ask.vector,
            contentDescription = null,
            tint = colors.contentSecondary,
            modifier = Modifier.size(DordatroSizes.iconSizeSmall),
        )
        // A chip never wraps: a long prompt is cut at one line.
        AppText(text, role = TextRole.Body, maxLines = 1)
    }
}

/**
 * The invitation standing in for an empty message list, the one spot that centers its reading lane:
 * a welcome [prompt] and a secondary [subtext], optionally led by an [art]. When [examples] is given
 * they sit beneath the subtext, under an optional [SectionLabel], as a wrapping row of
 * [SuggestionChip]s that report a tap through [onExample]. When [tips] is given they sit beneath in
 * a soft card with an optional uppercase label and a small light-bulb glyph per tip. An optional
 * [jobs] slot closes the column.
 */
@Composable
fun ChatInvitation(
    prompt: String,
    subtext: String,
    modifier: Modifier = Modifier,
    art: (@Composable () -> Unit)? = null,
    examplesLabel: String? = null,
    examples: List<String> = emptyList(),
    onExample: (String) -> Unit = {},
    tips: List<String> = emptyList(),
    tipsTitle: String? = null,
    jobs: (@Composable () -> Unit)? = null,
) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .widthIn(max = DordatroSizes.chatLane)
                .padding(horizontal = DordatroSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            art?.invoke()

            AppText(prompt, align = TextAlign.Center, role = TextRole.Display)

            AppText(
                subtext,
                align = TextAlign.Center,
                tone = ContentTone.Secondary, role = TextRole.Body,
            )

            // Example prompts sit under the welcome copy as a quiet starting point, separated by a
            // half-line of air so they read as a secondary group rather than part of the paragraph.
            if (examples.isNotEmpty()) {
                // Added on top of the column's md spacing, this makes the gap above the examples
                // twice the usual gap.
                Spacer(Modifier.height(DordatroSpacing.md))
                if (examplesLabel != null) SectionLabel(examplesLabel)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(
                        DordatroSpacing.sm,
                        Alignment.CenterHorizontally,
                    ),
                    verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                ) {
                    examples.forEach { example ->
                        SuggestionChip(example, onClick = { onExample(example) })
                    }
                }
            }

            // Chat tips sit beneath the examples as a soft card, an optional uppercase heading
            // over short guidance lines, each led by a tiny light-bulb glyph.
            if (tips.isNotEmpty()) {
                // Same doubled gap as above the examples.
                Spacer(Modifier.height(DordatroSpacing.md))
                TipsCard(tips, tipsTitle)
            }

            // A trailing slot sits under the copy, chips and tips.
            if (jobs != null) {
                Spacer(Modifier.height(DordatroSpacing.md))
                jobs()
            }
        }
    }
}

/**
 * The chat-tips card: a rounded panel on the raised surface holding an optional uppercase label
 * and a stack of short guidance lines, each led by a tiny light-bulb glyph. Its contents are merged
 * into one semantics node.
 */
@Composable
private fun TipsCard(tips: List<String>, label: String?) {
    val colors = DordatroTheme.colors
    Column(
        Modifier
            .widthIn(max = TIPS_WIDTH)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.surfaceRaised)
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (label != null) {
            Text(
                label.uppercase(),
                style = DordatroTheme.type.sectionLabel,
                color = colors.contentFaint,
            )
        }
        tips.forEach { tip ->
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    DordatroGlyphs.markBulb,
                    contentDescription = null,
                    tint = colors.gold,
                    modifier = Modifier.padding(top = 2.dp).size(15.dp),
                )
                Text(
                    tip,
                    style = DordatroTheme.type.meta.copy(fontSize = 13.5.sp),
                    color = colors.contentSecondary,
                )
            }
        }
    }
}
