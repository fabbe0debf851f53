/*
 * Compose building blocks for a file pane: a segmented filter bar with counts, file rows with
 * fixed trailing columns, small status chips and a search field. Each reads the theme colours once
 * and takes sizes, shapes and spacing from the Dordatro design tokens. SegmentedBar leaves
 * selection and hover tracking to SegmentedControl and only draws each segment from the state that
 * control hands its content lambda. FileRow feeds one interaction source to both hover and click
 * handling, so hover and focus drive both the focus ring and the visibility of the row's menu
 * button.
 */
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Segment bar: a coverage key dot beside each label whose segment has a tone and a non-zero count,
 * the label in body type and the count label muted beside it.
 */
@Composable
fun SegmentedBar(
    segments: List<Segment>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val color = DordatroTheme.colors
    SegmentedControl(
        count = segments.size,
        selected = selected,
        onSelect = onSelect,
        modifier = modifier,
    ) { index, state ->
        val segment = segments[index]
        // The key dot needs both a tone and a positive count, so a segment with a tone but a count
        // of 0 shows its label and count with no dot.
        if (segment.tone != null && segment.count > 0) {
            Box(
                Modifier.size(DordatroSizes.coverageKeyDot)
                    .clip(DordatroShapes.pill)
                    .background(segment.tone.color()),
            )
        }
        // Hover brightens the label to full content colour, but only selection makes it semibold,
        // so a hovered unselected segment changes colour without changing weight.
        Text(
            segment.label,
            style = DordatroTheme.type.body,
            color = if (state.selected || state.hovered) color.content else color.contentSecondary,
            fontWeight = if (state.selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
        // The count label is always drawn, including when the count is zero.
        AppText(segment.countLabel, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
    }
}

// A file row sits flat in the pane unless it is tinted, which gives it the raised surface.
// When a menu is given, the row also opens it as a context menu.
@Composable
fun FileRow(
    name: String,
    modifier: Modifier = Modifier,
    tinted: Boolean = false,
    typeLabel: String = "",
    sizeLabel: String = "",
    icon: DordatroIcon = DordatroIcon.Document,
    iconTone: ContentTone = ContentTone.Secondary,
    status: (@Composable () -> Unit)? = null,
    note: String? = null,
    menu: (() -> List<MenuItem>)? = null,
    menuLabel: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val color = DordatroTheme.colors
    // The source is remembered so hover and focus state survive recomposition, and it is passed to
    // both hoverable and clickable, so one stream yields both hovered and focused.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()

    // The layout is held in a lambda so the same row can be placed either inside a context menu
    // area or on its own without repeating it.
    val row: @Composable () -> Unit = {
        Row(
            modifier =
                modifier.fillMaxWidth()
                    .heightIn(min = DordatroSizes.fileRowHeight)
                    .clip(DordatroShapes.pane)
                    .background(if (tinted) color.surfaceRaised else Color.Transparent)
                    .then(if (focused) Modifier.focusRingBorder(DordatroShapes.pane) else Modifier)
                    .hoverable(interaction)
                    .then(
                        if (onClick != null) {
                            // The indication is null, so a click shows no ripple and the focus
                            // ring is the row's visible focus feedback; without onClick the row
                            // gets no hand cursor, no button role and no click handling.
                            Modifier
                                .handCursor()
                                .clickable(
                                    interactionSource = interaction,
                                    indication = null,
                                    role = Role.Button,
                                    onClick = onClick,
                                )
                        } else {
                            Modifier
                        },
                    )
                    .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.xs),
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon passes a null content description, so it is decorative and the name text
            // carries the meaning.
            Icon(icon.vector, null, modifier = Modifier.size(DordatroSizes.iconSize), tint = iconTone.color())
            // The weighted column takes whatever width the fixed type, size and status columns
            // leave, so those columns line up from row to row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
            ) {
                // Long names are cut to one ellipsised line rather than wrapping, which keeps row
                // heights even.
                Text(name, style = DordatroTheme.type.body, color = color.content, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (note != null) AppText(note, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
            }
            // An empty type label still takes the full fixed column width, so rows without a type
            // keep their columns aligned.
            AppText(
                typeLabel,
                modifier = Modifier.width(DordatroSizes.fileTypeColumn),
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
                maxLines = 1,
                align = TextAlign.End,
            )
            AppText(
                sizeLabel,
                modifier = Modifier.width(DordatroSizes.fileSizeColumn),
                role = TextRole.Locator,
                tone = ContentTone.Secondary,
                maxLines = 1,
                align = TextAlign.End,
            )
            // The status column reserves its width even when status is null, and right-aligns
            // whatever status composable is given.
            Box(
                modifier = Modifier.width(DordatroSizes.fileStatusColumn),
                contentAlignment = Alignment.CenterEnd,
            ) { status?.invoke() }
            // The visible menu button needs both a menu and a label; with a menu but no label, the
            // row is still reachable through the context menu only. The button shows only while
            // the row is hovered or focused.
            if (menu != null && menuLabel != null) {
                RowMenuButton(label = menuLabel, visible = hovered || focused, items = menu)
            }
        }
    }

    // Both the context menu and the row button receive the menu lambda itself, not a list built
    // here.
    if (menu != null) {
        ContextMenuArea(items = menu) { row() }
    } else {
        row()
    }
}

/**
 * Alpha of the error wash behind a [FileStatusChip]. The chip shows a single status word on a raised
 * ground, or on this faint error wash over the card surface when its tone is [ContentTone.Error];
 * the tone also colours the text.
 */
private const val FILE_CHIP_WASH_ALPHA = 0.1f

/**
 * The chip ground depends on tone. For Error, the signal colour at alpha 0.1 is composited over
 * the card surface, giving per channel 0.1 × error + 0.9 × card. Every other tone uses the raised
 * surface.
 */
@Composable
fun FileStatusChip(
    text: String,
    modifier: Modifier = Modifier,
    tone: ContentTone = ContentTone.Secondary,
) {
    val color = DordatroTheme.colors
    val ground =
        if (tone == ContentTone.Error) {
            // Compositing produces a solid colour from a translucent one, so the wash is mixed
            // against the card surface, not against whatever actually lies behind the chip.
            color.signalError.copy(alpha = FILE_CHIP_WASH_ALPHA).compositeOver(color.surfaceCard)
        } else {
            color.surfaceRaised
        }
    AppText(
        text,
        modifier =
            modifier
                .clip(DordatroShapes.pill)
                .background(ground)
                .padding(horizontal = DordatroSpacing.sm, vertical = DordatroSpacing.xxs),
        role = TextRole.Caption,
        tone = tone,
        maxLines = 1,
    )
}

@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val color = DordatroTheme.colors
    Row(
        modifier =
            modifier
                .heightIn(min = DordatroSizes.controlHeight)
                .clip(DordatroShapes.pane)
                .background(color.surfaceCard)
                .border(DordatroSizes.hairline, color.hairline, DordatroShapes.pane)
                .padding(horizontal = DordatroSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon is decorative and always uses the small icon size in the secondary
        // content colour.
        Icon(DordatroIcon.Ask.vector, null, modifier = Modifier.size(DordatroSizes.iconSizeSmall), tint = color.contentSecondary)
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder sits under the text field in the same box and shows only while the
            // value is empty, so the first typed character hides it.
            if (value.isEmpty()) AppText(placeholder, tone = ContentTone.Secondary, maxLines = 1)
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
                textStyle = DordatroTheme.type.body.copy(color = color.content),
                singleLine = true,
                cursorBrush = SolidColor(color.ink),
            )
        }
        // The trailing slot is invoked with the row as receiver, so it can use row modifiers such
        // as weight and vertical alignment.
        trailing?.invoke(this)
    }
}
