/*
 * Renders a wrapping row of scope chips followed by an optional trailing slot, usually filled by a
 * dashed add trigger that opens a menu. ScopeChipBar lays out the row and hands each chip to
 * ScopeChipView. ScopeChipView passes its own hover state to RemoveControl, so the × brightens
 * whenever the chip is hovered. ScopeAddChip keeps its menu's expanded flag locally: a click sets
 * it true and the menu's dismiss callback resets it. Chips and the add trigger share CHIP_HEIGHT
 * and 12 sp text, so a mixed row lines up.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/** Dashed stroke: 3 dp dash, 2.5 dp gap. */
private const val DASH_ON = 3f
/**
 * Both lengths are converted with dp.toPx inside the draw scope, so the dash pattern keeps its
 * proportions at any screen density.
 */
private const val DASH_OFF = 2.5f

/** Height shared by the chips and the add control so a row lines up. */
private val CHIP_HEIGHT = 26.dp

/**
 * The chip row: a [FlowRow] of [ScopeChip]s followed by whatever [add] emits
 * (for example a [ScopeAddChip]).
 */
@Composable
fun ScopeChipBar(
    chips: List<ScopeChip>,
    emptyLabel: String,
    modifier: Modifier = Modifier,
    add: (@Composable () -> Unit)? = null,
) {
    // The same xs spacing applies between items and between wrapped lines, so the gaps stay even
    // after the row breaks.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        chips.forEach { ScopeChipView(it) }
        // The empty label only appears when there are no chips, and it sits before the add slot so
        // the add control still trails the row.
        if (chips.isEmpty()) {
            Text(
                emptyLabel,
                style = DordatroTheme.type.body.copy(fontSize = 12.sp),
                color = DordatroTheme.colors.contentFaint,
                maxLines = 1,
            )
        }
        // This runs after the chips, so any content from add wraps with them as the last item of
        // the same flow.
        add?.invoke()
    }
}

/**
 * A single scope chip: optional leading glyph, single-line label, and — when
 * removable — an in-chip minimum-hit-target close control.
 */
@Composable
private fun ScopeChipView(chip: ScopeChip) {
    val c = DordatroTheme.colors
    // The interaction source is remembered per chip so hover tracking survives recomposition; a
    // new source each pass would reset hovered to false.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()

    // The end padding shrinks to 2 dp when onRemove is set, because the remove control's own
    // hit-target box provides the visual margin on that side.
    Row(
        modifier =
            Modifier
                .heightIn(min = CHIP_HEIGHT)
                .clip(DordatroShapes.pill)
                .background(if (hovered) c.hover else c.inkWash)
                .hoverable(interaction)
                .padding(start = 10.dp, end = if (chip.onRemove != null) 2.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        chip.icon?.let {
            // The icon is decorative (null description); the chip's label text carries the
            // meaning.
            Icon(it, contentDescription = null, modifier = Modifier.size(12.dp), tint = c.ink)
        }
        Text(
            chip.label,
            style =
                DordatroTheme.type.body.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            color = c.ink,
            maxLines = 1,
        )
        val remove = chip.onRemove
        val removeLabel = chip.removeLabel
        // Both values are required, so a chip with onRemove but no removeLabel shows no × button
        // and never exposes an unnamed button.
        if (remove != null && removeLabel != null) {
            // The chip's hover flag is passed as prominent, so hovering anywhere on the chip, not
            // only on the ×, lifts the icon tint.
            RemoveControl(removeLabel, prominent = hovered, onClick = remove)
        }
    }
}

/**
 * The × on a removable chip: a minimum-hit-target ghost control with a
 * keyboard focus ring. [prominent] is the chip's hover state.
 */
@Composable
private fun RemoveControl(
    label: String,
    prominent: Boolean,
    onClick: () -> Unit,
) {
    val c = DordatroTheme.colors
    // The remove control has its own interaction source so its focus state is independent of the
    // chip's hover source.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The box is sized to the minimum hit target while the drawn icon stays smaller, so the
    // clickable area is larger than the visible ×.
    Box(
        modifier =
            Modifier
                .size(DordatroSizes.minHitTarget)
                .clip(DordatroShapes.control)
                .then(if (focused) Modifier.focusRingBorder() else Modifier)
                .handCursor()
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = onClick,
                )
                .semantics {
                    // The semantics block supplies the accessible name and button role here,
                    // because the Icon inside has a null description.
                    contentDescription = label
                    role = Role.Button
                },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            DordatroIcon.Close.vector,
            contentDescription = null,
            modifier = Modifier.size(DordatroSizes.chipRemoveIcon),
            tint = if (prominent || focused) c.content else c.contentSecondary,
        )
    }
}

/**
 * The dashed "+" trigger that opens [items] in a menu. [accent] strengthens
 * the ink tone and weight of the trigger; with an accent, [accentDescription]
 * becomes its accessible name.
 */
@Composable
fun ScopeAddChip(
    label: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
    accentDescription: String? = null,
) {
    val c = DordatroTheme.colors
    // Only this flag decides whether AppMenu is open. A click sets it, and the dismiss callback
    // passed at the bottom clears it.
    var expanded by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    // Focus and hover come from the same interaction source that clickable and hoverable use
    // below, so both flags reflect this trigger alone.
    val focused by interaction.collectIsFocusedAsState()
    val hovered by interaction.collectIsHoveredAsState()

    Box(modifier) {
        Row(
            modifier =
                Modifier
                    .heightIn(min = CHIP_HEIGHT)
                    .clip(DordatroShapes.pill)
                    .background(if (hovered) c.hover else Color.Transparent)
                    .then(
                        if (focused) {
                            // While the trigger has focus, the focus ring replaces the dashed
                            // outline instead of being drawn over it.
                            Modifier.focusRingBorder(DordatroShapes.pill)
                        } else {
                            // Without an accent, the dashed outline uses the hairline colour; with
                            // an accent it uses ink, matching the icon and text tone.
                            Modifier.dashedChipBorder(
                                if (accent) c.ink else c.hairline,
                            )
                        },
                    )
                    // With an accent, the accessible name comes from
                    // accentDescription instead of the visible label.
                    .then(
                        if (accent && accentDescription != null) {
                            // The name is only replaced when accent is true and a description is
                            // given; otherwise the visible label remains the accessible name.
                            Modifier.semantics { contentDescription = accentDescription }
                        } else {
                            Modifier
                        },
                    )
                    .hoverable(interaction)
                    .handCursor()
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        role = Role.Button,
                        onClick = { expanded = true },
                    )
                    .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A single tone is shared by the plus glyph and the label, so the two always change
            // colour together.
            val tone = if (accent) c.ink else c.contentFaint
            Icon(
                DordatroGlyphs.plus,
                contentDescription = null,
                modifier = Modifier.size(11.dp),
                tint = tone,
            )
            Text(
                label,
                style =
                    DordatroTheme.type.body.copy(
                        fontSize = 12.sp,
                        fontWeight =
                            if (accent) {
                                FontWeight.SemiBold
                            } else {
                                FontWeight.Normal
                            },
                    ),
                color = tone,
                maxLines = 1,
            )
        }
        // AppMenu is placed inside the same Box as the trigger row, after it, so the menu is
        // positioned relative to the trigger.
        AppMenu(expanded, { expanded = false }, items)
    }
}

/**
 * Draws a dashed rounded outline in [color]. The stroke is inset by half its
 * width so it is not clipped by the layout bounds.
 */
private fun Modifier.dashedChipBorder(color: Color) =
    this.drawBehind {
        val stroke =
            Stroke(
                width = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(DASH_ON.dp.toPx(), DASH_OFF.dp.toPx())),
            )
        // A stroke straddles its path, so half its width would fall outside the bounds. For
        // example, at 26 px height with a 1 px stroke, the inset is 0.5 px and the rectangle is 25
        // px tall.
        val inset = stroke.width / 2f
        drawRoundRect(
            color = color,
            topLeft = Offset(inset, inset),
            size = Size(size.width - stroke.width, size.height - stroke.width),
            cornerRadius =
                CornerRadius(
                    (size.height - stroke.width) / 2f,
                    (size.height - stroke.width) / 2f,
                ),
            style = stroke,
        )
    }
