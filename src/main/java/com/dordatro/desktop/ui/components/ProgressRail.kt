/*
 * Draws one agent run as a vertical rail with a header, optional steps, token lines and a
 * scrolling row of file cards, plus a separate note for a stopped run. ProgressRail reads the
 * theme into a RailPalette and the reduce-motion flag once, then passes both down to StatusMark,
 * StepLine, TokenLine and FileStrip, which draw each part. Motion is decided at the top: the step
 * ring turns only while the run is Running and motion is allowed, and a live token pulses only
 * when motion is allowed. ElapsedTime polls the caller's clock in its own coroutine, and each
 * FileCard collects its hover events in another, reporting focus up through onFileFocused so the
 * caller can pass the key back as focusedFileOrdinal.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

/** The widest a file card grows in the rail. */
private val RAIL_CARD_MAX = 240.dp

/** The dot that marks live work, and the mark of a step or a halted token. */
private val RAIL_DOT = 6.dp
private val RAIL_MARK = 10.dp

/** How often the elapsed timer reads its clock. */
private const val TICK_MILLIS = 1_000L

/** One pulse of the live dot. */
private const val PULSE_MILLIS = 900

/**
 * The agent's progress rail for one run: a header with the run's [status], [title] and, while
 * [elapsedMsProvider] is given, a ticking timer; the [steps] behind a show/hide toggle; what is
 * running now or what never finished ([tokens]); and the [files] the run touched, as cards in a
 * row that scrolls with arrows labelled by [fileArrows].
 *
 * The header speaks [announcement] politely as it changes, and the rail is a pane named [label].
 * A card whose key is [focusedFileOrdinal] is highlighted; hovering a card reports its key through
 * [onFileFocused] (null when the pointer leaves), and with [onFileClick] a card can be clicked.
 */
@Composable
fun ProgressRail(
    status: RailStatus,
    title: String,
    steps: List<RailStep>,
    stepsDescription: String,
    files: List<RailFile>,
    tokens: List<RailToken>,
    announcement: String,
    label: String,
    modifier: Modifier = Modifier,
    animateIn: Boolean = false,
    elapsedMsProvider: (() -> Long)? = null,
    secondsLabel: (Long) -> String = { "${it}s" },
    extraFiles: String? = null,
    sourceTitle: String? = null,
    showStepsLabel: String = "",
    hideStepsLabel: String = "",
    focusedFileOrdinal: String? = null,
    onFileFocused: (String?) -> Unit = {},
    onFileClick: ((String) -> Unit)? = null,
    fileArrows: RailArrowLabels = RailArrowLabels(),
) {
    // Built from the theme on every composition, so a theme change recolours the whole rail and
    // its children, which all take this palette as an argument.
    val palette = RailPalette(DordatroTheme.colors)
    // When true, the step ring, the token pulse and the entrance animation are all turned off.
    val still = LocalReduceMotion.current
    // Only the current step moves, and only while the run is going.
    val mover = if (status == RailStatus.Running && !still) RailMover.Step else RailMover.None
    // An animated rail starts hidden and is shown on its first frame; reduced motion shows it at once.
    val shown = remember { MutableTransitionState(!animateIn || still) }
    // Set on every composition: when the state started hidden, this one change runs the enter
    // transition once, and later compositions set the same value, so nothing replays.
    shown.targetState = true
    // Because the target is never set back to false, the rail never leaves once it has entered.
    AnimatedVisibility(visibleState = shown, enter = fadeIn() + expandVertically()) {
        // The caller's modifier goes on this inner column, so it is part of what fades and
        // expands.
        Column(
            modifier
                .fillMaxWidth()
                .semantics { paneTitle = label },
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        ) {
            // Remembered inside the rail, so the steps start closed whenever the rail enters
            // composition and stay as the user left them across recompositions.
            var stepsOpen by remember { mutableStateOf(false) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This row holds the mark, the title and the timer; its weight leaves the rest of
                // the header to the step toggle.
                Row(
                    Modifier.weight(1f).clearAndSetSemantics {
                        contentDescription = announcement
                        liveRegion = LiveRegionMode.Polite
                    },
                    horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StatusMark(status, palette)
                    // The title's weight does not fill, so the timer sits just after a short
                    // title; a long title shrinks and ellipsises on one line instead of pushing
                    // the timer out.
                    Text(
                        title,
                        Modifier.weight(1f, fill = false),
                        style = DordatroTheme.type.body.copy(fontWeight = FontWeight.Medium),
                        color = palette.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // With no provider the header shows no timer, and no clock polling is started.
                    if (elapsedMsProvider != null) ElapsedTime(elapsedMsProvider, secondsLabel, palette)
                }
                // The toggle shows only with steps to show and labels to say so.
                if (steps.isNotEmpty() && showStepsLabel.isNotEmpty()) {
                    // The description sits beside the toggle only while the steps are closed; once
                    // they are open it moves onto the steps column as its spoken description.
                    if (!stepsOpen && stepsDescription.isNotEmpty()) {
                        Text(stepsDescription, style = DordatroTheme.type.caption, color = palette.faint)
                    }
                    // One link flips between the show and hide labels, and each click inverts
                    // stepsOpen.
                    QuietLink(
                        label = if (stepsOpen) hideStepsLabel else showStepsLabel,
                        onClick = { stepsOpen = !stepsOpen },
                        modifier = Modifier.padding(start = DordatroSpacing.sm),
                        role = TextRole.Caption,
                    )
                }
            }
            // Checked again because stepsOpen can still be true after the steps list empties, and
            // the toggle above is gone by then too.
            if (stepsOpen && steps.isNotEmpty()) {
                Column(
                    Modifier.semantics(mergeDescendants = true) { contentDescription = stepsDescription },
                    verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
                ) {
                    // Every step gets the same mover, but only a step whose state is On uses it.
                    steps.forEach { StepLine(it, mover, palette) }
                }
            }
            // Tokens are always shown, not behind the steps toggle, so live and halted work stays
            // in view.
            tokens.forEach { TokenLine(it, palette, still) }
            // The file section shows for cards, for the extra-files note alone, or for both, and
            // the source title shows only with it.
            if (files.isNotEmpty() || extraFiles != null) {
                sourceTitle?.let { Text(it, style = DordatroTheme.type.caption, color = palette.muted) }
                FileStrip(files, extraFiles, focusedFileOrdinal, onFileFocused, onFileClick, fileArrows, palette)
            }
        }
    }
}

/** The note under a stopped run, with a [trailing] action such as Retry. */
@Composable
fun RailStoppedNote(text: String, trailing: @Composable () -> Unit) {
    // Reads its own palette, since this note is placed outside ProgressRail.
    val palette = RailPalette(DordatroTheme.colors)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = DordatroSpacing.sm)
            .clip(DordatroShapes.pane)
            .background(palette.wash5)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The same faint square as a stopped header and a halted step, so a stopped run looks the
        // same in all three places.
        Box(Modifier.size(RAIL_MARK).clip(DordatroShapes.tick).background(palette.faint))
        // The text takes the leftover width, which pushes the trailing action to the row's far
        // end.
        Text(text, Modifier.weight(1f), style = DordatroTheme.type.meta, color = palette.muted)
        trailing()
    }
}

/** The header's mark: a ring while running, a check when done, a square when stopped, a warning when failed. */
@Composable
private fun StatusMark(status: RailStatus, palette: RailPalette) {
    // Done uses the accent ink and Failed the theme's error signal; Stopped has no icon, only the
    // faint square.
    when (status) {
        RailStatus.Running -> ProgressRing(DordatroSizes.iconSizeSmall)
        RailStatus.Done -> Icon(DordatroIcon.Check.vector, null, Modifier.size(DordatroSizes.iconSizeSmall), tint = palette.accentInk)
        RailStatus.Stopped -> Box(Modifier.size(RAIL_MARK).clip(DordatroShapes.tick).background(palette.faint))
        RailStatus.Failed -> Icon(DordatroIcon.Warning.vector, null, Modifier.size(DordatroSizes.iconSizeSmall), tint = DordatroTheme.colors.signalError)
    }
}

/** Whole seconds since the run started, read from [provider] once a second. */
@Composable
private fun ElapsedTime(provider: () -> Long, secondsLabel: (Long) -> String, palette: RailPalette) {
    // Keyed on the provider, so passing a different provider resets the value to that provider's
    // current reading and restarts the loop below.
    var elapsed by remember(provider) { mutableLongStateOf(provider()) }
    LaunchedEffect(provider) {
        while (true) {
            // Worked example: at 2350 ms the loop sleeps 1000 − 350 = 650 ms and wakes at about
            // 3000 ms; at exactly 2000 ms the remainder is 0 and it sleeps a full 1000 ms.
            elapsed = provider()
            // Wakes just after the next whole second, so the label turns over on time.
            delay(TICK_MILLIS - elapsed % TICK_MILLIS)
        }
    }
    // Integer division floors, so 2999 ms shows as 2 and 3000 ms as 3.
    Text(secondsLabel(elapsed / TICK_MILLIS), style = DordatroTheme.type.locator, color = palette.faint)
}

/**
 * Draws one step as a fixed-size mark, its label and an optional result caption after it.
 */
@Composable
private fun StepLine(step: RailStep, mover: RailMover, palette: RailPalette) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A box fixed at the small icon size centres every mark, so labels line up whether the
        // step shows a check or a smaller 10 dp mark.
        Box(Modifier.size(DordatroSizes.iconSizeSmall), contentAlignment = Alignment.Center) {
            when (step.state) {
                RailStepState.Done -> Icon(DordatroIcon.Check.vector, null, Modifier.size(DordatroSizes.iconSizeSmall), tint = palette.accentInk)
                // An On step shows a turning ring only when the mover is Step, which means a
                // running run with motion allowed; otherwise it is a solid accent dot.
                RailStepState.On -> if (mover == RailMover.Step) {
                    ProgressRing(RAIL_MARK)
                } else {
                    Box(Modifier.size(RAIL_MARK).clip(DordatroShapes.pill).background(palette.accent))
                }
                RailStepState.Halt -> Box(Modifier.size(RAIL_MARK).clip(DordatroShapes.tick).background(palette.faint))
                // A step still to do is a hollow ring drawn by a hairline border, and its label is
                // set faint below.
                RailStepState.Todo -> Box(Modifier.size(RAIL_MARK).clip(DordatroShapes.pill).border(DordatroSizes.hairline, palette.line, DordatroShapes.pill))
            }
        }
        Text(
            step.label,
            style = DordatroTheme.type.meta,
            color = if (step.state == RailStepState.Todo) palette.faint else palette.text,
        )
        // The result caption is shown only when the step has one.
        step.result?.let { Text(it, style = DordatroTheme.type.caption, color = palette.muted) }
    }
}

/** A live token pulses its dot (still under reduced motion); a halted one is set faint. */
@Composable
private fun TokenLine(token: RailToken, palette: RailPalette, still: Boolean) {
    val live = token.state == RailTokenState.Live
    // The infinite transition is created only on this branch, so halted tokens and reduced motion
    // run no animation at all.
    val pulse = if (live && !still) {
        val transition = rememberInfiniteTransition(label = "railPulse")
        // Alpha goes from 1 down to 0.35 over 900 ms and back over another 900 ms, so one full
        // pulse takes 1.8 s.
        transition.animateFloat(
            initialValue = 1f,
            targetValue = PULSE_LOW,
            animationSpec = infiniteRepeatable(tween(PULSE_MILLIS), RepeatMode.Reverse),
            label = "railPulseAlpha",
        ).value
    } else {
        // A steady, fully opaque dot is shown when halted or under reduced motion.
        1f
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A live token gets a round accent dot, a halted one a faint square, the same shapes the
        // steps use.
        Box(
            Modifier
                .size(RAIL_DOT)
                .alpha(pulse)
                .clip(if (live) DordatroShapes.pill else DordatroShapes.tick)
                .background(if (live) palette.accent else palette.faint),
        )
        // Token text may wrap onto a second line before it ellipsises.
        Text(
            token.text,
            style = DordatroTheme.type.meta,
            color = if (live) palette.text else palette.muted,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The low point of the live dot's pulse. */
private const val PULSE_LOW = 0.35f

/** The file cards in one row; arrows appear at either end while the row can scroll that way. */
@Composable
private fun FileStrip(
    files: List<RailFile>,
    extraFiles: String?,
    focusedKey: String?,
    onFileFocused: (String?) -> Unit,
    onFileClick: ((String) -> Unit)?,
    arrows: RailArrowLabels,
    palette: RailPalette,
) {
    // The list state both scrolls the row and tells the arrows when to show; canScrollBackward and
    // canScrollForward are read during composition, so the arrows appear and vanish as the row
    // moves.
    val list = rememberLazyListState()
    // Scrolling suspends, so the arrow clicks launch it in a scope tied to this strip.
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxWidth()) {
        LazyRow(
            state = list,
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Lazy list keys must be unique, so no two files may share a key, and none may equal
            // the extra note's key.
            items(files, key = { it.key }) { file ->
                FileCard(file, file.key == focusedKey, onFileFocused, onFileClick, palette)
            }
            // The extra-files note follows as the last item in the row, so it scrolls with the
            // cards.
            extraFiles?.let { more ->
                item(key = "rail-extra-files") {
                    Text(more, style = DordatroTheme.type.caption, color = palette.muted)
                }
            }
        }
        if (list.canScrollBackward) {
            // Steps back one item from the first visible one, held at 0: with item 3 first the row
            // scrolls to 2, and with item 0 first it stays at 0.
            AppIconButton(
                icon = DordatroIcon.ChevronRight,
                contentDescription = arrows.earlier,
                onClick = { scope.launch { list.animateScrollToItem((list.firstVisibleItemIndex - 1).coerceAtLeast(0)) } },
                // The right chevron mirrored points back along the row.
                modifier = Modifier.align(Alignment.CenterStart).background(palette.surface, DordatroShapes.control).scale(-1f, 1f),
                compact = true,
            )
        }
        // Steps forward by making the next item after the first visible one the first visible.
        if (list.canScrollForward) {
            AppIconButton(
                icon = DordatroIcon.ChevronRight,
                contentDescription = arrows.more,
                onClick = { scope.launch { list.animateScrollToItem(list.firstVisibleItemIndex + 1) } },
                modifier = Modifier.align(Alignment.CenterEnd).background(palette.surface, DordatroShapes.control),
                compact = true,
            )
        }
    }
}

/**
 * Draws one file as a card with an extension tile, a name and a meta line, reporting hover and an
 * optional click.
 */
@Composable
private fun FileCard(
    file: RailFile,
    focused: Boolean,
    onFileFocused: (String?) -> Unit,
    onFileClick: ((String) -> Unit)?,
    palette: RailPalette,
) {
    // One interaction source is shared by hoverable and clickable, so hover events from both reach
    // the collector below.
    val interactions = remember { MutableInteractionSource() }
    // The collector below runs for a long time, so it reads the latest callback through this state
    // instead of restarting when the caller passes a new lambda.
    val report by rememberUpdatedState(onFileFocused)
    // Only real enter and exit events are reported, so a card coming into view never clears a
    // focus set elsewhere.
    LaunchedEffect(interactions, file.key) {
        // Keyed on the file's key as well, so a card reused for another file restarts and reports
        // the new key.
        interactions.interactions.collect { interaction ->
            when (interaction) {
                is HoverInteraction.Enter -> report(file.key)
                is HoverInteraction.Exit -> report(null)
            }
        }
    }
    // A file counts as working while it is being inspected or read; that tints the tile and the
    // meta line with the accent.
    val working = file.state == RailFileState.Inspecting || file.state == RailFileState.Reading
    // Clip comes before background and border so both follow the rounded shape; the alpha sits
    // after them in the chain, so a stopped card fades its content while its surface and border
    // keep full strength. Its spoken label is the file's title when set, or otherwise its name and
    // meta joined by a comma.
    Row(
        Modifier
            .widthIn(max = RAIL_CARD_MAX)
            .clip(DordatroShapes.control)
            .background(if (focused) palette.accent(FOCUS_WASH) else palette.surface)
            .border(DordatroSizes.hairline, if (focused) palette.accent else palette.line, DordatroShapes.control)
            .hoverable(interactions)
            .then(
                if (onFileClick != null) {
                    // The click shares the hover interaction source and draws no indication, and
                    // it passes the card's key to the caller.
                    Modifier.handCursor().clickable(interactionSource = interactions, indication = null, role = Role.Button) { onFileClick(file.key) }
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = true) { contentDescription = file.title ?: "${file.name}, ${file.meta}" }
            .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xs)
            .alpha(if (file.state == RailFileState.Stopped) STOPPED_ALPHA else 1f),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile behind the extension takes the accent wash while the file is working, or a
        // neutral wash otherwise.
        Box(
            Modifier
                .clip(DordatroShapes.tick)
                .background(if (working) palette.accent(TILE_WASH) else palette.wash8)
                .padding(horizontal = DordatroSpacing.xs, vertical = DordatroSpacing.xxs),
            contentAlignment = Alignment.Center,
        ) {
            // The extension stays on one line and is not ellipsised.
            Text(file.ext, style = DordatroTheme.type.caption, color = if (working) palette.accentInk else palette.muted, maxLines = 1)
        }
        Column {
            // Name and meta each keep to one line and ellipsise within the card's 240 dp cap.
            Text(file.name, style = DordatroTheme.type.meta, color = palette.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(file.meta, style = DordatroTheme.type.caption, color = if (working) palette.accentInk else palette.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The accent's wash on a focused card and on a working file's tile; a stopped card's fade. */
private const val FOCUS_WASH = 0.10f
private const val TILE_WASH = 0.14f
private const val STOPPED_ALPHA = 0.6f
