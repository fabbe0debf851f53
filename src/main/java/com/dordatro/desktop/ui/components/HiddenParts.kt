package com.dordatro.desktop.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroFonts
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion
import com.dordatro.desktop.ui.design.cssLines

/** The count badge corner. */
private val COUNT_CORNER = 6.dp

/** The filter badge counts render at this wash. */
private const val COUNT_WASH = 0.06f

/** The Hidden dialog's width. */
val hiddenDialogWidth = 580.dp

/** The detail list's fixed height. */
private val LIST_HEIGHT = 420.dp

/** One detail line's height. */
private val ROW_HEIGHT = 47.dp

/** The filtered list's top spacing. */
internal val FILTERED_TOP = 16.dp

/** The list's bottom breathing space. */
private val LIST_BOTTOM = 10.dp

/** The filtered group's fade-rise length. */
private const val FADE_MILLIS = 340

/** The fade-rise's initial offset, in pixels. */
private const val RISE_PX = 4

/** The segment ink's fade length. */
private const val HOVER_MILLIS = 200

/**
 * The Hidden dialog's header: a shield tile, the title and the count line.
 */
@Composable
fun HiddenHeader(
    title: String,
    countLine: String,
) {
    val c = DordatroTheme.colors
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(15.dp)) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).background(c.inkWash),
            contentAlignment = Alignment.Center,
        ) {
            Icon(DordatroGlyphs.shieldCheck, null, Modifier.size(21.dp), c.ink)
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                title,
                Modifier.semantics { heading() },
                c.content,
                style = cssLines(
                    TextStyle(
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = DordatroFonts.sans,
                        letterSpacing = (-0.3).sp,
                        lineHeight = 27.6.sp,
                    )
                ),
            )
            Text(countLine, Modifier.padding(top = 5.dp), c.contentFaint, style = sans(12.5f, 13.5f))
        }
    }
}

/**
 * The Hidden disclosure body. The filter is a segmented control over the group names;
 * the default selection is All.
 */
@Composable
fun HiddenDetailsBody(
    model: HiddenBodyModel,
    /** The start filter: null is All, otherwise a group index. */
    initialFilter: Int? = null,
) {
    val c = DordatroTheme.colors
    val lines = model.rows
    val groupIndices = model.chipLabels.indices.toList()
    // null is the synthetic All; a group index filters that group.
    val filtered = remember(model) { mutableStateOf(initialFilter) }

    // With nothing hidden, only the none text shows: there is no filter bar and no list.
    if (model.total == 0) {
        Text(
            model.cleanMessage, Modifier.padding(start = 24.dp, top = 18.dp, end = 24.dp), c.contentFaint,
            style = sans(14f, 21f),
        )
        return
    }

    // Segment counts and names: All leads, then one per group.
    val counts = listOf(lines.size) + groupIndices.map { gi -> lines.count { it.groupIndex == gi } }
    val labels = listOf(model.allChipLabel) + groupIndices.map { model.chipLabels[it] }
    val current = filtered.value
    // The selected segment is 0 for All; otherwise it is the group's position plus one, to step
    // past All.
    SegmentedControl(
        labels.size,
        if (current == null) 0 else groupIndices.indexOf(current) + 1,
        { i -> filtered.value = if (i == 0) null else groupIndices[i - 1] },
        Modifier
            .padding(start = 24.dp, top = 18.dp, end = 24.dp)
            .fillMaxWidth()
            .semantics { contentDescription = model.groupIconDescription },
        labels.indices.map { i -> model.groupIconLabel(labels[i], counts[i]) },
        true,
    ) { i, state ->
        FilterSegLabel(labels[i], counts[i], state)
    }

    // The filtered group fades and rises in on the settle curve; reduced motion makes
    // the swap instant.
    val reduced = LocalReduceMotion.current
    // The outgoing list fades out in zero time, so only the incoming group moves. It starts
    // RISE_PX pixels low and fades in over FADE_MILLIS; both tweens drop to zero under reduced
    // motion.
    AnimatedContent(
        targetState = current,
        label = "hiddenFilter",
        transitionSpec = {
            val motion = tween<Float>(if (reduced) 0 else FADE_MILLIS, easing = DordatroMotion.settle)
            (fadeIn(motion) + slideInVertically(tween(if (reduced) 0 else FADE_MILLIS)) { RISE_PX }) togetherWith
                fadeOut(tween(0))
        },
    ) { key ->
        // The group heads are pinned labels; they appear only when nothing is filtered out.
        val shown = if (key != null) listOf(key) else groupIndices
        val slices = shown.map { gi -> gi to lines.filter { it.groupIndex == gi } }
        // single() holds because a non-null key always yields exactly one slice. An empty filtered
        // group shows the empty text in a box of the same LIST_HEIGHT, so the body keeps its
        // height when the filter changes.
        if (key != null && slices.single().second.isEmpty()) {
            Box(Modifier.fillMaxWidth().height(LIST_HEIGHT), contentAlignment = Alignment.TopStart) {
                Text(
                    model.emptyMessage,
                    Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 40.dp),
                    c.contentFaint,
                    textAlign = TextAlign.Center,
                    style = sans(14f, 21f),
                )
            }
            return@AnimatedContent
        }
        LazyColumn(
            modifier = Modifier.fillMaxWidth().height(LIST_HEIGHT).padding(horizontal = 12.dp),
            contentPadding = PaddingValues(bottom = LIST_BOTTOM),
        ) {
            for ((gi, groupLines) in slices) {
                // Under All an empty group is skipped, so no head ever appears without lines
                // beneath it.
                if (groupLines.isEmpty()) continue
                if (key == null) {
                    // The group heads are pinned labels.
                    stickyHeader(key = "group-$gi") { GroupHead(model.chipLabels[gi]) }
                } else {
                    // A filtered view holds one group, so the "top" key occurs once.
                    item(key = "top") { Spacer(Modifier.height(FILTERED_TOP)) }
                }
                // Lazy keys must be unique across the whole list. Line labels must not repeat
                // among the shown lines, nor equal "top", "unlisted" or "group-N"; a duplicate key
                // makes LazyColumn throw.
                items(groupLines, key = { it.label }) { line ->
                    DetailLine(line)
                }
            }
            // The unlisted remainder, shown only under All.
            val unlisted = model.notListedLine
            // The remainder line is added only under All, and only when the model has one.
            if (unlisted != null && key == null) {
                item(key = "unlisted") {
                    Text(
                        unlisted, Modifier.padding(start = 12.dp, top = 12.dp), c.contentFaint,
                        style = sans(13.5f, 20f),
                    )
                }
            }
        }
    }
}

/** One selectable filter segment: its name with its own ink fade, and a count badge. */
@Composable
private fun FilterSegLabel(name: String, count: Int, state: SegmentState) {
    val c = DordatroTheme.colors
    val reduced = LocalReduceMotion.current
    // Selected or hovered segments take the full content ink. The fade runs HOVER_MILLIS, or zero
    // under reduced motion.
    val ink by animateColorAsState(
        if (state.selected || state.hovered) c.content else c.contentSecondary,
        tween(if (reduced) 0 else HOVER_MILLIS), label = "segInk",
    )
    Text(
        name, color = ink,
        style = sans(12f, 17f), maxLines = 1,
    )
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(COUNT_CORNER)) // quiet count badge — never semibold
            .background(c.content.copy(alpha = COUNT_WASH))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        // "tnum" selects tabular figures, so counts with the same number of digits take the same
        // width.
        Text(
            count.toString(),
            color = if (state.selected) c.contentSecondary else c.contentFaint,
            style = cssLines(TextStyle(fontSize = 11.sp, fontFamily = DordatroFonts.sans, fontFeatureSettings = "tnum", lineHeight = 14.sp)),
            maxLines = 1,
        )
    }
}

/**
 * The pinned group head label: the group name, upper-cased.
 */
@Composable
private fun GroupHead(name: String) {
    val c = DordatroTheme.colors
    // The opaque surface fill keeps scrolled lines from showing through the pinned head.
    Row(
        modifier = Modifier
            .fillMaxWidth().background(c.surface)
            .padding(start = 12.dp, top = 24.dp, end = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            name.uppercase(),
            Modifier.semantics { heading() },
            c.contentFaint,
            style = DordatroTheme.type.sectionLabel,
        )
    }
}

/**
 * One detail line: the location, its gold label badge and, on hover or keyboard focus,
 * its tip.
 */
@Composable
private fun DetailLine(row: HiddenLine) {
    val c = DordatroTheme.colors
    val reduced = LocalReduceMotion.current
    // Hover and focus share this one source. The row's 1dp bottom padding sits outside the clip
    // and tint, leaving a gap between lines, so each line takes 48dp. A 420dp list with no heads
    // shows about eight and three-quarter lines.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // The row tint snaps to the card paper on hover.
    val tint by animateColorAsState(
        if (hovered) c.surfaceCard else Color.Transparent,
        snap(),
        label = "rowPaper",
    )
    // The whole line is the hover target; focus paints the ring.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 1.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(tint)
            .hoverable(interaction)
            .focusable(interactionSource = interaction)
            .then(if (focused) Modifier.focusRingBorder(RoundedCornerShape(9.dp)) else Modifier)
            .semantics(mergeDescendants = true) {} // the row is one semantics node
            .height(ROW_HEIGHT)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The location name: Ellipsis caps every row at one line.
        Text(
            row.value, Modifier.weight(1f), c.content,
            overflow = TextOverflow.Ellipsis, maxLines = 1, style = sans(14f, 21f),
        )
        // The tooltip attaches to the badge it explains.
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier
                    .height(23.dp).clip(RoundedCornerShape(7.dp)).background(c.goldSoft)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    row.label,
                    color = c.gold,
                    style = cssLines(TextStyle(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = DordatroFonts.sans, lineHeight = 14.sp)),
                    maxLines = 1,
                )
            }
            // Hover opens the tip; focus opens it only while keyboardInUse() is true. Lines
            // without a tip never show one.
            row.sentAs?.let { tip ->
                // Hover and keyboard focus open the same HoverTip.
                if (hovered || (focused && keyboardInUse())) HoverTip(tip)
            }
        }
    }
}

/**
 * The collapsed summary row: a shield tile, the summary and the review text; the whole
 * row is clickable.
 */
@Composable
fun HiddenSummaryRow(
    summary: String,
    review: String,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = DordatroTheme.colors
    val reduced = LocalReduceMotion.current
    // The same source feeds hoverable, clickable and the focus ring, so hover and focus state come
    // from one place.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // The wash snaps to the hover paper.
    val fill by animateColorAsState(
        targetValue = if (hovered) c.hover else c.surfaceRaised,
        animationSpec = snap(),
        label = "markerPaper",
    )
    val markerShape = RoundedCornerShape(11.dp)
    // indication is null, so hover feedback comes only from the fill. The clip comes before the
    // background so the fill follows the 11dp corners.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(markerShape)
            .background(fill) // keyboard focus paints the ring, not the hover wash
            .then(if (focused) Modifier.focusRingBorder(markerShape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) { contentDescription = description }
            .padding(horizontal = 13.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // The small shield tile: quiet shield, ink tint.
        Box(
            modifier = Modifier.size(24.dp).clip(RoundedCornerShape(7.dp)).background(c.inkWash),
            contentAlignment = Alignment.Center,
        ) {
            Icon(DordatroGlyphs.shieldCheck, null, Modifier.size(14.dp), c.ink)
        }
        // 13.5sp: the summary line is quieter than the header.
        Text(summary, Modifier.weight(1f), c.contentSecondary, style = DordatroTheme.type.body.copy(fontSize = 13.5.sp, lineHeight = 18.sp))
        Text(review, color = c.gold, style = DordatroTheme.type.body.copy(lineHeight = 17.sp))
    }
}

/**
 * size and line are both in sp; sans(14f, 21f) is 14sp text on a 21sp line.
 */
private fun sans(size: Float, line: Float) = cssLines(TextStyle(fontSize = size.sp, fontFamily = DordatroFonts.sans, lineHeight = line.sp))
