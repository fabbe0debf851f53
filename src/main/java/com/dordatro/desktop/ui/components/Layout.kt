package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.VerticalDivider
import androidx.compose.ui.draw.shadow
import com.dordatro.desktop.ui.design.DordatroColors
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import kotlin.collections.emptyList
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.dordatro.desktop.ui.design.DordatroIcon
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.draw.clip
import com.dordatro.desktop.ui.design.DordatroShapes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.ui.semantics.Role
import com.dordatro.desktop.ui.design.LocalReduceMotion
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

/** Width of the draggable divider hit area. */
private val DIVIDER_HIT_WIDTH: Dp = DordatroSpacing.sm

/**
 * The full-width band at the top of the content pane that holds a page title,
 * an optional [subtitle] caption and the page's [actions].
 */
@Composable
fun ToolbarBand(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    titleRole: TextRole? = TextRole.Title,
    actions: List<ToolbarAction> = emptyList(),
) {
    val colors = DordatroTheme.colors
    // A null titleRole counts as non-Display and gets the compact padding.
    val displayTitle = titleRole == TextRole.Display
    // Display titles get xl above and lg below; every other role gets sm on both sides.
    val topPad = if (displayTitle) DordatroSpacing.xl else DordatroSpacing.sm
    val bottomPad = if (displayTitle) DordatroSpacing.lg else DordatroSpacing.sm
    Column(
        // The band is a flat plane painted with the surface colour.
        modifier = modifier.fillMaxWidth().background(colors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = DordatroSizes.toolbarHeight)
                .padding(
                    start = DordatroSpacing.xxxl,
                    end = DordatroSpacing.xxxl,
                    top = topPad,
                    bottom = bottomPad,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title column take the remaining width, which pushes the actions
            // to the end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
            ) {
                // Marked as a heading so accessibility services treat it as the page heading.
                AppText(
                    title,
                    modifier = Modifier.semantics { heading() },
                    role = titleRole,
                    maxLines = 1,
                )
                // Only null omits the caption; an empty string still adds a caption line.
                if (subtitle != null) {
                    AppText(subtitle, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                actions.forEach { action ->
                    val menu = action.menu
                    // A set menu takes precedence over onClick, so an action with both shows only
                    // the pull-down. An action with neither renders nothing and takes no slot in
                    // the row.
                    when {
                        menu != null -> PullDownButton(
                            label = action.label,
                            items = menu,
                            style = action.style,
                            enabled = action.enabled,
                        )

                        action.onClick != null -> AppButton(
                            text = action.label,
                            onClick = action.onClick,
                            style = action.style,
                            enabled = action.enabled,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out the body with an optional inspector, docked beside it when wide enough, overlaid
 * otherwise.
 */
@Composable
internal fun BoxWithConstraintsScope.screenScaffoldBox(
    inspector: (@Composable () -> Unit)?,
    colors: DordatroColors,
    inspectorVisible: Boolean,
    readingMeasure: Boolean,
    content: @Composable ColumnScope.() -> Unit,
    scrollable: Boolean,
) {
    // Too little room left beside the inspector: show it as an overlay on the right edge instead.
    val compactInspector = (maxWidth - DordatroSizes.inspectorDefault) < DordatroSizes.compactContentMin
    // A hidden inspector is treated as no inspector, so neither the docked nor the overlay branch
    // draws it.
    val resolvedInspector = if (inspectorVisible) inspector else null
    val contentSlot: @Composable () -> Unit = { screenScaffoldBodyContent(readingMeasure, content) }
    Row(Modifier.fillMaxSize()) {
        // Weight gives the body all width the docked divider and inspector leave over.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            if (scrollable) {
                // verticalScroll measures the body with unbounded height, so content that tries to
                // fill the height gets no bound here.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    contentSlot()
                }
            } else {
                contentSlot()
            }
        }
        if (resolvedInspector != null && !compactInspector) {
            VerticalDivider(color = colors.hairline)
            Box(
                Modifier
                    .width(DordatroSizes.inspectorDefault)
                    .fillMaxHeight()
                    .background(colors.surfaceRaised),
            ) {
                resolvedInspector()
            }
        }
    }
    // Drawn after the Row so it sits on top of the body, which keeps its full width underneath
    // instead of shrinking.
    if (resolvedInspector != null && compactInspector) {
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .width(DordatroSizes.inspectorDefault)
                .fillMaxHeight()
                .shadow(DordatroSpacing.sm)
                .background(colors.surfaceRaised),
        ) {
            resolvedInspector()
        }
    }
}

/**
 * Screen scaffold: a full-size surface with the [ToolbarBand] docked at the top and the content area
 * below it.
 *
 * A screen only supplies its [title], [actions] and [content]. Below the band the content area fills
 * the remaining size. When [inspector] is provided it is shown next to the main pane while
 * [inspectorVisible] is true. [scrollable] and [readingMeasure] are passed on to the content area.
 */
@Composable
fun ScreenScaffold(
    title: String, modifier: Modifier = Modifier, subtitle: String? = null,
    titleRole: TextRole? = TextRole.Title, actions: List<ToolbarAction> = emptyList(),
    inspector: (@Composable () -> Unit)? = null, inspectorVisible: Boolean = true,
    scrollable: Boolean = true, readingMeasure: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = DordatroTheme.colors
    Column(
        modifier
            .fillMaxSize()
            .background(colors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The band keeps its default modifier.
        ToolbarBand(title = title, subtitle = subtitle, titleRole = titleRole, actions = actions)
        // BoxWithConstraints gives the content area the size it actually has to work with.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The body with the inspector docked beside it, or overlaid when the area is narrow. The
            // inspector pane is filled with contentBackground, not the surface color the column uses.
            screenScaffoldBox(
                inspector = inspector?.let { pane ->
                    @Composable { Box(Modifier.fillMaxSize().background(colors.surface)) { pane() } }
                },
                colors = colors,
                inspectorVisible = inspectorVisible,
                readingMeasure = readingMeasure,
                content = content,
                scrollable = scrollable,
            )
        }
    }
}

/**
 * Two panes side by side with a hairline rule between them. If [firstVisible] is false, [first] is omitted from
 * composition and [second] fills the row. Otherwise [first] is followed by a draggable strip that resizes it
 * within [minFirst]..[maxFirst].
 */
@Composable
fun SplitPane(
    firstVisible: Boolean,
    modifier: Modifier = Modifier,
    initialFirstWidth: Dp = DordatroSizes.sidebarDefault,
    minFirst: Dp = DordatroSizes.sidebarMin,
    maxFirst: Dp = DordatroSizes.sidebarMax,
    /** Called when the divider is released, with the new width of the *first* pane in Dp. */
    onFirstWidthChange: ((Dp) -> Unit)? = null,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    val colors = DordatroTheme.colors
    val density = LocalDensity.current
    // Keyed on initialFirstWidth, so passing a new initial width discards any dragged width.
    // Clamping keeps an out-of-range initial value within the bounds.
    val firstWidth = remember(initialFirstWidth) {
        mutableStateOf(
            initialFirstWidth.value.coerceIn(minFirst.value, maxFirst.value),
        )
    }

    // Deltas from draggable arrive in pixels, while the bounds are passed as Dp values.
    val drag = rememberDraggableState { delta ->
        onDividerDrag(
            density = density,
            minFirst = minFirst.value,
            maxFirst = maxFirst.value,
            firstWidth = firstWidth,
            delta = delta,
        )
    }

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(colors.surface),
        verticalAlignment = Alignment.Top,
    ) {
        // While hidden, first leaves composition, but firstWidth is still remembered here and is
        // reused when it is shown again.
        if (firstVisible) {
            // The first pane and the strip together occupy the stored width, so the width reported
            // on release includes the strip. With a stored 260 dp and an 8 dp strip, the content
            // box is 252 dp.
            Box(
                Modifier
                    .width(Dp(firstWidthOf(firstWidth)) - DIVIDER_HIT_WIDTH)
                    .fillMaxHeight()
                    .background(colors.surfaceRaised),
                contentAlignment = Alignment.TopStart,
            ) { first() }

            Box(
                Modifier
                    .width(DIVIDER_HIT_WIDTH)
                    .fillMaxHeight()
                    .background(colors.surfaceRaised)
                    .draggable(
                        state = drag,
                        orientation = Orientation.Horizontal,
                        onDragStopped = {
                            onFirstWidthChange?.invoke(Dp(firstWidthOf(firstWidth)))
                        },
                    ),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // CenterEnd places the rule on the strip's right edge, where it meets the second
                // pane.
                VerticalDivider(color = colors.hairline)
            }
        }
        // Weight takes whatever width remains, which is the whole row when first is hidden.
        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
            second()
        }
    }
}


/**
 * A titled row that reveals content beneath it when tapped. [initiallyExpanded]
 * lets the content start open; [maxContentHeight] optionally caps the height of
 * the revealed content, which then scrolls inside that cap.
 */
@Composable
fun Disclosure(
    title: String,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
    maxContentHeight: Dp? = null,
    content: @Composable () -> Unit,
) {
    // rememberSaveable reads initiallyExpanded only on first composition, so changing it later
    // does not open or close the row.
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    Column(modifier = modifier.fillMaxWidth()) {
        ListRow(
            title = title,
            leadingIcon = if (expanded) DordatroIcon.ChevronDown else DordatroIcon.ChevronRight,
            onClick = { expanded = !expanded },
        )
        // Collapsed content leaves composition entirely, so its own remembered state and scroll
        // position restart on each reopen.
        if (expanded) {
            Column(
                // The height cap is a scroll viewport, not a fixed height: shorter
                // bodies keep their natural size up to the cap, and only longer ones
                // scroll inside it.
                modifier = Modifier
                    .then(
                        if (maxContentHeight != null) {
                            // heightIn must precede verticalScroll so the cap bounds the viewport;
                            // the scroll modifier hands its content unbounded height.
                            Modifier
                                .heightIn(max = maxContentHeight)
                                .verticalScroll(rememberScrollState())
                        } else {
                            // Without a cap the body takes its full natural height.
                            Modifier
                        },
                    )
                    .padding(start = DordatroSpacing.xl, top = DordatroSpacing.xs),
            ) {
                content()
            }
        }
    }
}

// Lays out an optional titled section rule above a padded, bordered card
// that wraps the supplied content.
@Composable
fun FormGroup(
    title: String?,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    contentSpacing: Dp = DordatroSpacing.lg,
    content: @Composable () -> Unit,
) {
    val colors = DordatroTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With a null title, trailing is never shown, even if supplied.
        if (title != null) {
            SectionRule(title, trailing = trailing)
            Spacer(Modifier.height(DordatroSpacing.lg))
        }
        // Order matters: clip precedes background so the fill follows the pane shape, border comes
        // after so it draws over the fill, and padding comes last so content sits inside the
        // border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(DordatroShapes.pane)
                .background(colors.surfaceCard)
                .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pane)
                .padding(DordatroSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(contentSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // contentSpacing goes only between direct children emitted here, so a single child
            // gets no gap.
            content()
        }
    }
}

/** Large selectable disclosure card: choice, consequence, and optional expanded content. */
@Composable
fun ChoiceCard(
    title: String,
    consequence: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    enabled: Boolean = true,
    unavailable: String? = null,
    contentVisible: Boolean = selected,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = DordatroTheme.colors
    // A disabled card dims its title and consequence; the detail line is always secondary.
    val tone = if (enabled) ContentTone.Primary else ContentTone.Secondary
    Column(
        modifier
            .fillMaxWidth()
            .clip(DordatroShapes.card)
            .background(if (selected) c.surfaceCard else c.surface)
            .border(
                if (selected) DordatroSizes.focusRing else DordatroSizes.hairline,
                if (selected) c.ink else c.hairline,
                DordatroShapes.card,
            )
            .padding(DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        // Only this header row is selectable, so clicks inside the expanded content never reselect
        // the card.
        Row(
            Modifier
                .fillMaxWidth()
                .handCursor(enabled)
                .selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onSelect),
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // onClick is null so only the row's selectable handles the click. This avoids handling
            // it twice and leaves the row as the single radio element for accessibility.
            RadioButton(selected = selected, onClick = null, enabled = enabled)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
                AppText(title, role = TextRole.Title, tone = tone)
                AppText(consequence, tone = tone)
                if (detail != null) AppText(detail, role = TextRole.Caption, tone = ContentTone.Secondary)
            }
        }
        // The warning sits outside the selectable row, so it shows whether or not the card is
        // enabled.
        if (unavailable != null) StatusLine(StatusKind.Warn, unavailable)
        // contentVisible defaults to selected, so content shows only under the chosen card unless
        // the caller overrides it.
        if (content != null) {
            // With reduced motion the tweens last 0 ms and the content appears or disappears at
            // once; otherwise they take 200 ms.
            val motion = if (LocalReduceMotion.current) 0 else 200
            AnimatedVisibility(
                contentVisible,
                enter = expandVertically(tween(motion)) + fadeIn(tween(motion)),
                exit = shrinkVertically(tween(motion)) + fadeOut(tween(motion)),
            ) { ChoiceCardContent(content) }
        }
    }
}

/**
 * Lays out a fixed header row, a hairline, then the body below them.
 */
@Composable
fun ScreenScaffold(
    header: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    body: @Composable ColumnScope.() -> Unit,
) = androidx.compose.foundation.layout.Column(
    modifier = modifier.fillMaxSize().background(DordatroTheme.colors.surface),
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(DordatroTheme.colors.surface)
            .padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = header,
    )
    HorizontalDivider(color = DordatroTheme.colors.hairline)
    var col: @Composable ColumnScope.() -> Unit = body
    // weight(1f) gives the body all height left under the header and hairline, so a tall body
    // cannot push the header off screen. The body does not scroll, so long content must bring its
    // own scrolling.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth().weight(1f),
        content = col,
    )
}

@Composable
fun PaneFrame(
    list: @Composable ColumnScope.() -> Unit,
    detail: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
    ) {
        // Background comes before verticalScroll, so it fills the fixed pane. Padding comes after,
        // so it scrolls along with the list items. The list scrolls on its own, apart from the
        // detail pane.
        Column(
            modifier = Modifier
                .width(DordatroSizes.settingsPaneListWidth)
                .fillMaxHeight()
                .background(DordatroTheme.colors.surfaceRaised)
                .verticalScroll(rememberScrollState())
                .padding(DordatroSpacing.sm),
            content = list,
        )
        VerticalDivider(color = DordatroTheme.colors.hairline)
        // weight(1f) gives the detail pane all width left after the fixed list and the divider.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(DordatroTheme.colors.surface),
        ) {
            detail()
        }
    }
}

/** An inline icon, set to the standard icon width and tinted by [tone]. */
@Composable
fun InlineIcon(icon: DordatroIcon, tone: ContentTone? = ContentTone.Secondary, modifier: Modifier = Modifier) {
    // A null contentDescription makes accessibility services skip this icon.
    Icon(
        icon.vector,
        contentDescription = null,
        tint = tone.color(),
        modifier = modifier.width(DordatroSizes.iconSize),
    )
}

/**
 * The scaffold's padded content column: capped at the reading width when [readingMeasure] is set,
 * otherwise filling the available space.
 */
@Composable
private fun screenScaffoldBodyContent(readingMeasure: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val measured = if (readingMeasure) {
        // widthIn sets only an upper bound, so narrower windows still shrink the column, while
        // fillMaxHeight keeps it full height.
        Modifier
            .widthIn(max = DordatroSizes.contentMaxReading)
            .fillMaxHeight()
    } else {
        Modifier.fillMaxSize()
    }
    // Padding follows the size modifiers, so it falls inside the capped width: the text area is
    // the reading width less two xxxl margins.
    Column(
        modifier = measured.padding(
            start = DordatroSpacing.xxxl,
            top = DordatroSpacing.xl,
            end = DordatroSpacing.xxxl,
            bottom = DordatroSpacing.xxxl,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

// Drag handler for the SplitPane divider: converts the pixel delta to dp and
// keeps the first pane's width within its bounds.
private fun onDividerDrag(
    density: Density,
    minFirst: Float,
    maxFirst: Float,
    firstWidth: MutableState<Float>,
    delta: Float,
) {
    // Delta arrives in pixels; dividing by pixels-per-dp gives dp, so a 30 px drag at density 1.5
    // moves the divider 20 dp.
    val dp = delta / density.density
    // Clamping each step drops overshoot, so reversing a drag responds at once; minFirst must not
    // exceed maxFirst.
    firstWidth.value = (firstWidth.value + dp).coerceIn(minFirst, maxFirst)
}

/** The first pane's stored width, in dp. */
private fun firstWidthOf(firstWidth: MutableState<Float>): Float = firstWidth.value

// Extra content shown under a ChoiceCard while it is visible.
@Composable
private fun ChoiceCardContent(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        content()
    }
}
