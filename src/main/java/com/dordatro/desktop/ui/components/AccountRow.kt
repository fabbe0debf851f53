/*
 * Draws two kinds of full-width, rounded, clickable list rows. AccountRow shows a badge, a name, a
 * meta caption and an optional trailing caption. It acts as a radio button and animates its fill
 * and border colors between the selected and unselected looks. DashedActionRow shows a centered
 * caption inside a dashed outline and acts as a plain button. Both take colors and sizes from the
 * design objects, clip to the pane shape and hand clicks to caller lambdas without keeping state
 * of their own.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role

import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

/**
 * The row keeps no state: onSelect only reports the click, so the caller must change selected for
 * the look to change; metaTone is passed to AppText as given, including null.
 */
@Composable
fun AccountRow(
    name: String,
    meta: String,
    mark: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    metaTone: ContentTone? = ContentTone.Secondary,
) {
    val c = DordatroTheme.colors
    val reduceMotion = LocalReduceMotion.current
    // With reduce motion on, a 0 ms tween makes each color change land at once; otherwise it fades
    // over 140 ms.
    val duration = if (reduceMotion) 0 else 140
    val fill by animateColorAsState(
        targetValue = if (selected) c.surfaceCard else Color.Transparent,
        animationSpec = tween(duration),
        label = "accountRowFill",
    )
    // The edge color moves from the hairline color to ink when selected, and its width changes
    // from hairline to focusRing in the border call below.
    val border by animateColorAsState(
        targetValue = if (selected) c.ink else c.hairline,
        animationSpec = tween(duration),
        label = "accountRowEdge",
    )
    // Clip comes before background so the fill follows the rounded corners. Selectable comes
    // before padding, so the click area covers the whole row, padding included.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = DordatroSizes.accountRowHeight)
            .clip(DordatroShapes.pane)
            .background(fill)
            .border(
                if (selected) DordatroSizes.focusRing else DordatroSizes.hairline,
                border,
                DordatroShapes.pane,
            )
            .handCursor()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onSelect)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InitialsBadge(text = mark, highlighted = selected)
        // Weight 1f gives the text column all leftover width, which pushes the trailing caption to
        // the right edge.
        Column(modifier = Modifier.weight(1f)) {
            AppText(name)
            AppText(meta, role = TextRole.Caption, tone = metaTone)
        }
        if (trailing != null) {
            AppText(
                trailing,
                role = TextRole.Caption,
                tone = if (selected) ContentTone.Ink else ContentTone.Secondary,
            )
        }
    }
}

@Composable
fun DashedActionRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = DordatroTheme.colors
    val density = LocalDensity.current
    // Dp values become pixels here because drawBehind works in pixels.
    val strokeWidth = with(density) { DordatroSizes.hairline.toPx() }
    val gap = with(density) { DordatroSpacing.xs.toPx() }
    val cornerRadius = with(density) { DordatroSizes.paneCorner.toPx() }
    // Selected is always false and the role is Button, so the row gets click semantics without any
    // selection state.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = DordatroSizes.rowHeight)
            .clip(DordatroShapes.pane)
            .drawBehind {
                // The rectangle is inset by half the stroke width because the stroke is centered
                // on its path; for example, a 1 px stroke on a 200 by 40 row draws a 199 by 39
                // rectangle at (0.5, 0.5), so the clip cannot cut it. Dashes and spaces both use
                // the gap length.
                drawRoundRect(
                    color = c.hairline,
                    topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                    size = androidx.compose.ui.geometry.Size(
                        size.width - strokeWidth,
                        size.height - strokeWidth,
                    ),
                    cornerRadius = CornerRadius(cornerRadius),
                    style = Stroke(
                        width = strokeWidth,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(gap, gap)),
                    ),
                )
            }
            .handCursor()
            .selectable(selected = false, role = Role.Button, onClick = onClick)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.sm),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(label, role = TextRole.Caption, tone = ContentTone.Secondary)
    }
}
