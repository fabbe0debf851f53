/*
 * Builds the Compose parts of the Team flow screens. TeamFlowFrame lays out a capped-width
 * scrolling column with a header and an optional step track, and each step's content is a run of
 * the other parts placed inside it. Every part adds its own top padding, so callers stack them
 * directly in the frame's ColumnScope. Colours, type, shapes and spacing all come from
 * DordatroTheme and the Dordatro design objects, and shared sizes are file-level constants.
 * Several parts set semantics so screen readers hear a merged row, a live announcement or a
 * substituted description instead of the raw drawn text.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The parts the Team flows (join, owner setup, locked) are built from: a centred frame with its
 * step track, and the headings, paragraphs, notes and controls of each step. Every part sets its
 * own top gap, taken from [FlowGap], so a step reads as one column with no spacers of its own.
 */

/** The flow column's reading width. */
private val FLOW_MEASURE = 560.dp

/** The frame's glyph tile and the done mark. */
private val FLOW_TILE = 40.dp
/**
 * The done mark's circle; DoneMark sizes its check icon from FLOW_TILE rather than from this
 * value.
 */
private val DONE_MARK = 56.dp

/** The numbered dots of the intro steps and the kit cards. */
private val FLOW_NUMBER = 24.dp

/** The text field's height in a flow. */
private val FLOW_FIELD_HEIGHT = 40.dp

/**
 * The frame of a Team flow: a glyph tile beside [title] and [subtitle], the [steps] as a
 * [StepTrack] read as [description], then the step's [content] in one scrolling column.
 * The scroll position is kept per [stepKey], so every new step opens at its top.
 */
@Composable
fun TeamFlowFrame(
    glyph: ImageVector,
    title: String,
    subtitle: String?,
    steps: List<Step>,
    description: String,
    stepKey: Any,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = DordatroTheme.colors
    // Keyed on stepKey: when the key changes, remember drops the old state and a fresh ScrollState
    // starts at 0, so a new step never inherits the previous step's offset, while the same key
    // keeps the position across recompositions.
    val scroll = remember(stepKey) { ScrollState(0) }
    // verticalScroll sits on the full-size outer box, so the whole page scrolls, header included,
    // and TopCenter centres the capped column horizontally.
    Box(
        Modifier.fillMaxSize().background(colors.surface).verticalScroll(scroll),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the column before fillMaxWidth, so it fills narrow windows but stops at
        // FLOW_MEASURE on wide ones; the padding falls inside that width.
        Column(
            Modifier
                .widthIn(max = FLOW_MEASURE)
                .fillMaxWidth()
                .padding(horizontal = DordatroSpacing.xl, vertical = DordatroSpacing.xxxl),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(FLOW_TILE).clip(DordatroShapes.card).background(colors.inkWash),
                    contentAlignment = Alignment.Center,
                ) {
                    // Decorative, since the title beside it carries the meaning, so the icon gets
                    // no description.
                    Icon(glyph, contentDescription = null, modifier = Modifier.size(DordatroSizes.iconSize), tint = colors.ink)
                }
                Column {
                    Text(title, style = DordatroTheme.type.title, color = colors.content)
                    // A null subtitle leaves just the title, with no empty line under it.
                    subtitle?.let { Text(it, style = DordatroTheme.type.meta, color = colors.contentSecondary) }
                }
            }
            // With no steps, neither the track nor its lg spacer is drawn, so the only gap below
            // the header is the xxl spacer.
            if (steps.isNotEmpty()) {
                Spacer(Modifier.height(DordatroSpacing.lg))
                StepTrack(steps, description)
            }
            Spacer(Modifier.height(DordatroSpacing.xxl))
            // Runs in this Column's scope, so the step parts stack in call order, each bringing
            // its own top padding.
            content()
        }
    }
}

/** A step's heading. */
@Composable
fun StepHeading(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.semantics { heading() },
        style = DordatroTheme.type.cardTitle,
        color = DordatroTheme.colors.content,
    )
}

/** A step's paragraph, [gap] below what precedes it. */
@Composable
fun StepBody(text: String, modifier: Modifier = Modifier, gap: Dp = FlowGap.close) {
    // Wraps plain text so both overloads render through the AnnotatedString version and look
    // identical.
    StepBody(AnnotatedString(text), modifier, gap)
}

/** A step's paragraph with bold spans, e.g. from [boldMarked]. */
@Composable
fun StepBody(text: AnnotatedString, modifier: Modifier = Modifier, gap: Dp = FlowGap.close) {
    // The gap goes on as top padding, so it belongs to this paragraph and not to whatever precedes
    // it.
    Text(
        text,
        modifier.padding(top = gap),
        style = DordatroTheme.type.lead,
        color = DordatroTheme.colors.contentSecondary,
    )
}

/** Work in progress: a small ring and what is being done, announced politely. */
@Composable
fun WorkingLine(text: String, gap: Dp = FlowGap.close) {
    Row(
        Modifier.padding(top = gap).semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProgressRing(DordatroSizes.iconSizeSmall)
        Text(text, style = DordatroTheme.type.meta, color = DordatroTheme.colors.contentSecondary)
    }
}

/** A note of [kind] under a step; errors are announced assertively, the rest politely. */
@Composable
internal fun FlowNote(kind: NoteKind, text: String, gap: Dp = FlowGap.note) {
    // Plain text is wrapped so both overloads share one rendering path; pass boldMarked output to
    // the AnnotatedString overload for bold spans.
    FlowNote(kind, AnnotatedString(text), gap)
}

@Composable
internal fun FlowNote(kind: NoteKind, text: AnnotatedString, gap: Dp = FlowGap.note) {
    val colors = DordatroTheme.colors
    // Each kind picks background, border and icon tint together; for Error the border and icon
    // share signalError, while the text stays in the content colour for every kind.
    val (paper, line, tint) = when (kind) {
        NoteKind.Info -> Triple(colors.surfaceRaised, colors.hairline, colors.contentSecondary)
        NoteKind.Warn -> Triple(colors.warnSurface, colors.warnLine, colors.warnInk)
        NoteKind.Error -> Triple(colors.errorSurface, colors.signalError, colors.signalError)
    }
    // The top gap is applied before clip and background, so it stays outside the coloured pane;
    // the later md padding is inside it. Merging makes the whole note one announced node.
    Row(
        Modifier
            .padding(top = gap)
            .fillMaxWidth()
            .clip(DordatroShapes.pane)
            .background(paper)
            .border(DordatroSizes.hairline, line, DordatroShapes.pane)
            .padding(DordatroSpacing.md)
            .semantics(mergeDescendants = true) {
                liveRegion = if (kind == NoteKind.Error) LiveRegionMode.Assertive else LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            (if (kind == NoteKind.Info) DordatroIcon.Info else DordatroIcon.Warning).vector,
            contentDescription = null,
            modifier = Modifier.padding(top = DordatroSpacing.xxs).size(DordatroSizes.iconSizeSmall),
            tint = tint,
        )
        Text(text, style = DordatroTheme.type.meta, color = colors.content)
    }
}

/** The step's buttons, in one row under the step. */
@Composable
fun StepActions(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.padding(top = DordatroSpacing.xl),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A single choice among [PickOption]s. */
@Composable
fun PickList(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.padding(top = DordatroSpacing.lg).fillMaxWidth().selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        content = content,
    )
}

/**
 * One choice of a [PickList]: a radio, [name] over [meta], and a [tag] drawn in ink when
 * [tagActive]. A disabled option is faded and can't be chosen.
 */
@Composable
fun PickOption(
    name: String,
    meta: String,
    tag: String,
    tagActive: Boolean,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = DordatroTheme.colors
    // Modifier order matters: clip comes before background and border so both follow the card
    // shape; selectable comes before the padding, so the whole card is the click target; alpha
    // comes last and fades everything drawn inside when disabled. Selection switches both
    // background and border to ink tones.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(DordatroShapes.card)
            .background(if (selected) colors.inkWash else colors.surfaceCard)
            .border(DordatroSizes.hairline, if (selected) colors.ink else colors.hairline, DordatroShapes.card)
            .handCursor(enabled)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.sm)
            .alpha(if (enabled) 1f else DISABLED_ALPHA),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null so the radio is not a second click target; the row's selectable handles
        // the click and reports the state.
        RadioButton(selected = selected, onClick = null, enabled = enabled)
        Column(Modifier.weight(1f)) {
            Text(name, style = DordatroTheme.type.rowTitle, color = colors.content)
            Text(meta, style = DordatroTheme.type.meta, color = colors.contentSecondary)
        }
        // The tag stays on one line; an active tag is ink on inkWash, an inactive one secondary
        // text on the raised surface.
        Text(
            tag,
            Modifier
                .clip(DordatroShapes.pill)
                .background(if (tagActive) colors.inkWash else colors.surfaceRaised)
                .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xxs),
            style = DordatroTheme.type.caption,
            color = if (tagActive) colors.ink else colors.contentSecondary,
            maxLines = 1,
        )
    }
}

/** The fade of a disabled option. */
private const val DISABLED_ALPHA = 0.5f

/** The mark over a finished flow; the heading under it says what finished. */
@Composable
fun DoneMark() {
    val colors = DordatroTheme.colors
    Box(
        Modifier.size(DONE_MARK).clip(DordatroShapes.pill).background(colors.inkWash),
        contentAlignment = Alignment.Center,
    ) {
        // FLOW_TILE / 2 + sm gives 20dp plus the sm spacing for the check, drawn inside the 56dp
        // circle.
        Icon(DordatroIcon.Check.vector, contentDescription = null, modifier = Modifier.size(FLOW_TILE / 2 + DordatroSpacing.sm), tint = colors.signalOk)
    }
}

/** Cards side by side, all as tall as the tallest. */
@Composable
fun KitRow(content: @Composable RowScope.() -> Unit) {
    // IntrinsicSize.Min sets the row's height to the largest minimum intrinsic height among its
    // children, and KitCard's fillMaxHeight then stretches every card to that height.
    Row(
        Modifier.padding(top = DordatroSpacing.lg).fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        content = content,
    )
}

/**
 * One part of a kit to keep: its [number] (a check once [done]), [title], then [content].
 * The card's state is read with its title.
 */
@Composable
fun KitCard(
    number: String,
    done: Boolean,
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = DordatroTheme.colors
    // fillMaxHeight needs a parent that bounds the height, as KitRow does; elsewhere the card
    // fills whatever height its parent allows. A done card's border turns signalOk.
    Column(
        modifier
            .fillMaxHeight()
            .clip(DordatroShapes.card)
            .background(colors.surfaceCard)
            .border(DordatroSizes.hairline, if (done) colors.signalOk else colors.hairline, DordatroShapes.card)
            .padding(DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        // Number and title merge into one node, and stateDescription adds whether the part is
        // done; the content below is read separately.
        Row(
            Modifier.semantics(mergeDescendants = true) { stateDescription = if (done) "Done" else "Not done yet" },
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlowNumber(number, done)
            Text(title, style = DordatroTheme.type.title, color = colors.content)
        }
        content()
    }
}

/** A kit card's line of text. */
@Composable
fun KitText(text: String) {
    Text(text, style = DordatroTheme.type.meta, color = DordatroTheme.colors.contentSecondary)
}

/** A numbered dot; a check replaces the number once [done]. */
@Composable
private fun FlowNumber(number: String, done: Boolean) {
    val colors = DordatroTheme.colors
    Box(
        Modifier.size(FLOW_NUMBER).clip(DordatroShapes.pill).background(if (done) colors.signalOk else colors.inkWash),
        contentAlignment = Alignment.Center,
    ) {
        // A done dot reverses the colours: the check is drawn onInk over signalOk, where a pending
        // number is ink on inkWash.
        if (done) {
            Icon(DordatroIcon.Check.vector, contentDescription = null, modifier = Modifier.size(DordatroSizes.iconSizeSmall), tint = colors.onInk)
        } else {
            Text(number, style = DordatroTheme.type.caption, color = colors.ink)
        }
    }
}

/**
 * A code shown apart to be copied by hand. Assistive tech reads [accessibilityValue] instead of
 * the drawn [display], so a hidden code is announced as hidden.
 */
@Composable
fun CodeBox(display: String, accessibilityValue: String) {
    val colors = DordatroTheme.colors
    // clearAndSetSemantics removes the inner Text from the semantics tree, so screen readers get
    // accessibilityValue alone and never the drawn characters.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(DordatroShapes.control)
            .background(colors.surfaceRaised)
            .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.control)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.sm)
            .clearAndSetSemantics { contentDescription = accessibilityValue },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            display,
            style = DordatroTheme.type.body.copy(fontFamily = FontFamily.Monospace, fontSize = 15.sp, letterSpacing = 1.sp),
            color = colors.content,
            maxLines = 1,
        )
    }
}

/** The box the user ticks to say they did what the step asks. */
@Composable
fun AckRow(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Delegates to CheckboxRow with the note gap on top, so the tick sits as close to the step
    // text as a note does.
    CheckboxRow(
        label = label,
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = Modifier.padding(top = FlowGap.note),
        enabled = enabled,
    )
}

/** What the flow will do, as numbered steps: each a title and a line of detail. */
@Composable
fun IntroSteps(steps: List<Pair<String, String>>) {
    val colors = DordatroTheme.colors
    Column(
        Modifier.padding(top = DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        // Numbers come from the list index plus one, so [a, b] shows 1 and 2; an empty list draws
        // only the padded column. The empty semantics block with mergeDescendants reads each dot,
        // title and detail as one item.
        steps.forEachIndexed { index, (title, detail) ->
            Row(
                Modifier.semantics(mergeDescendants = true) {},
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                // Intro dots are never done, so they always show their number.
                FlowNumber((index + 1).toString(), done = false)
                Column(Modifier.weight(1f)) {
                    Text(title, style = DordatroTheme.type.body.copy(fontWeight = FontWeight.SemiBold), color = colors.content)
                    Text(detail, style = DordatroTheme.type.meta, color = colors.contentSecondary)
                }
            }
        }
    }
}

/** The Team a step is about, as a small chip. */
@Composable
fun TeamChip(text: String) {
    val colors = DordatroTheme.colors
    // The chip wraps its content and so sizes to the text; an overlong name is cut with an
    // ellipsis on one line.
    Row(
        Modifier
            .padding(top = FlowGap.close)
            .clip(DordatroShapes.pill)
            .background(colors.inkWash)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative, since the chip's text carries the Team's name.
        Icon(DordatroIcon.Team.vector, contentDescription = null, modifier = Modifier.size(DordatroSizes.iconSizeSmall), tint = colors.ink)
        Text(text, style = DordatroTheme.type.body, color = colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A labelled one-line field of a flow, with a [hint] under it. */
@Composable
fun FlowField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    hint: String?,
) {
    val colors = DordatroTheme.colors
    // The source is remembered so focus tracking survives recomposition; the field receives the
    // same source and emits the focus events collected here.
    val interactions = remember { MutableInteractionSource() }
    val focused by interactions.collectIsFocusedAsState()
    // The lg top gap is fixed, as for the other controls, and the label sits xs above the field.
    Column(Modifier.padding(top = DordatroSpacing.lg).fillMaxWidth()) {
        Text(label, style = DordatroTheme.type.body.copy(fontWeight = FontWeight.SemiBold), color = colors.content)
        Spacer(Modifier.height(DordatroSpacing.xs))
        // The border turns ink while focused. The label is also set as the field's
        // contentDescription, since the visible label is a separate Text. A disabled field fades
        // by DISABLED_ALPHA and takes no input.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(FLOW_FIELD_HEIGHT)
                .clip(DordatroShapes.control)
                .background(colors.surfaceCard)
                .border(DordatroSizes.hairline, if (focused) colors.ink else colors.hairline, DordatroShapes.control)
                .alpha(if (enabled) 1f else DISABLED_ALPHA)
                .semantics { contentDescription = label },
            enabled = enabled,
            singleLine = true,
            textStyle = DordatroTheme.type.body.copy(color = colors.content),
            cursorBrush = SolidColor(colors.ink),
            interactionSource = interactions,
            decorationBox = flowFieldDecoration,
        )
        // A null hint draws nothing under the field.
        hint?.let {
            Text(it, Modifier.padding(top = DordatroSpacing.xs), style = DordatroTheme.type.caption, color = colors.contentSecondary)
        }
    }
}

/** A link to copy by hand: the [url], selectable, and a button that copies it. */
@Composable
fun FlowLinkRow(url: String, copyLabel: String, copiedLabel: String) {
    // Read from the composition; the button writes the whole url to the system clipboard, even
    // when the drawn text is ellipsised.
    val clipboard = LocalClipboardManager.current
    // The label turns to copiedLabel after a copy, until the link changes.
    var copied by remember(url) { mutableStateOf(false) }
    Row(
        Modifier.padding(top = DordatroSpacing.sm).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the link whatever width the button leaves, and a long url is cut with
        // an ellipsis; SelectionContainer lets the user select it by hand.
        SelectionContainer(Modifier.weight(1f)) {
            Text(url, style = DordatroTheme.type.meta, color = DordatroTheme.colors.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        PageButton(
            label = if (copied) copiedLabel else copyLabel,
            onClick = {
                clipboard.setText(AnnotatedString(url))
                copied = true
            },
            small = true,
        )
    }
}

/**
 * Words both screens must show alike, under their [label]. Sighted users see them spaced apart;
 * screen readers get them in order, separated by commas.
 */
@Composable
fun ConfirmationWords(label: String, words: List<String>) {
    val colors = DordatroTheme.colors
    Column(
        Modifier
            .padding(top = FlowGap.close)
            .fillMaxWidth()
            .clip(DordatroShapes.card)
            .background(colors.surfaceRaised)
            .padding(DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        Text(label, style = DordatroTheme.type.sectionLabel, color = colors.contentSecondary)
        // Drawn words are joined by three spaces and read words by commas: ["river", "lamp"] draws
        // "river   lamp" and is read as "river, lamp". An empty list shows and reads nothing under
        // the label.
        Text(
            words.joinToString("   "),
            Modifier.semantics { contentDescription = words.joinToString(", ") },
            style = DordatroTheme.type.cardTitle,
            color = colors.content,
        )
    }
}

/**
 * [text] with each span between a pair of `**` set in bold, the markers dropped: "a **b** c"
 * gives "a ", bold "b", " c". An unpaired `**` sets the rest of the text in bold.
 */
fun boldMarked(text: String): AnnotatedString = buildAnnotatedString {
    // Splitting on "**" puts text outside the markers at even indexes and marked text at odd ones:
    // "x **y** z" gives ["x ", "y", " z"]. With an unpaired marker, "a **b" gives ["a ", "b"], so
    // "b" runs bold to the end. Empty text gives [""] and an empty result. The bold is SemiBold
    // weight.
    text.split("**").forEachIndexed { index, part ->
        if (index % 2 == 1) {
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(part) }
        } else {
            append(part)
        }
    }
}
