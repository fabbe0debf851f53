package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

// One page tab: label and count, hover and focus styling, and an animated underline.
@Composable
private fun PageTabItem(tab: PageTab, on: Boolean, onClick: () -> Unit) {
    val colors = DordatroTheme.colors
    // With reduced motion the underline snaps, since its tween runs for 0 ms; the label colour
    // still eases over 200 ms.
    val still = LocalReduceMotion.current
    // One source feeds both hoverable and clickable, so the hover and focus states read here come
    // from the same interactions that handle the click; remember keeps it across recompositions.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    // Underline reach grows on select.
    val reach by
        animateFloatAsState(
            targetValue = if (on) 1f else 0f,
            animationSpec =
                tween(durationMillis = if (still) 0 else 320, easing = DordatroMotion.settle),
            label = "tabUnderline",
        )
    // Selection outranks hover, so a hovered selected tab keeps the full content colour.
    val ink by
        animateColorAsState(
            targetValue =
                when {
                    on -> colors.content
                    hovered -> colors.contentSecondary
                    else -> colors.contentFaint
                },
            animationSpec = tween(durationMillis = 200),
            label = "tabInk",
        )
    // IntrinsicSize.Max sizes the box to the label-and-count row, so the fillMaxWidth underline
    // spans just this tab rather than the parent. The underline's scaleX pivots at the centre by
    // default, so it grows outward from the middle as reach goes from 0 to 1.
    Box(
        modifier =
            Modifier
                .width(IntrinsicSize.Max)
                .then(if (focused) Modifier.focusRingBorder(RoundedCornerShape(3.dp)) else Modifier)
                .hoverable(source)
                .handCursor()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    role = Role.Tab,
                    onClick = onClick,
                )
                .semantics {
                    // Together with Role.Tab, this reports the selected state to accessibility
                    // services. The ripple is off, so the visible feedback comes from the ink
                    // colour and the underline.
                    selected = on
                },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.padding(start = 2.dp, end = 2.dp, bottom = 12.dp), // 12dp gap to the rule
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = tab.label,
                style = DordatroTheme.type.tab.copy(lineHeight = 17.sp),
                color = ink,
            )
            // The count colour switches at once rather than animating like the label.
            Text(
                text = tab.count.toString(),
                style = DordatroTheme.type.meta.copy(fontSize = 12.sp, lineHeight = 13.sp),
                color = if (on) colors.contentSecondary else colors.contentFaint,
            )
        }
        // Gold underline — a 2dp rule that reaches the selected tab's full width.
        Box(
            modifier =
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(2.dp)
                    .graphicsLayer { scaleX = reach }
                    .background(colors.gold),
        )
    }
}
