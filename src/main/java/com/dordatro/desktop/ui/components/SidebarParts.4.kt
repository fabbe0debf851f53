package com.dordatro.desktop.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion
import com.dordatro.desktop.ui.design.cssLines

/**
 * Shared by the clip and the focus ring, so the ring follows the clipped edge.
 */
private val RowShape = RoundedCornerShape(0.dp)

private val SidebarHorizontal = 12.dp

@Composable
fun SidebarMoreRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same source feeds both the focus state and the clickable. With indication null, the
    // focus ring is the row's only visual feedback.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val resolvedStyle = cssLines(DordatroTheme.type.body).copy(fontSize = 12.5.sp)
    val gold = DordatroTheme.colors.gold
    Text(
        text = label,
        modifier = modifier
            .clip(RowShape)
            // The focus ring is only drawn while the row has keyboard focus.
            .then(if (focused) Modifier.focusRingBorder(RowShape) else Modifier)
            .handCursor()
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = SidebarHorizontal, vertical = 6.dp),
        color = gold,
        style = resolvedStyle,
    )
}

@Composable
private fun RunningDot() {
    val colors = DordatroTheme.colors
    val reduceMotion = LocalReduceMotion.current
    // With reduced motion the dot stays at full size instead of pulsing.
    val scale = if (reduceMotion) {
        1f
    } else {
        // The transition exists only while motion is allowed. Toggling reduced motion discards it,
        // so the pulse restarts at 0.72.
        val transition = rememberInfiniteTransition(label = "runningDot")
        // Pulses between 72% and full size, 1100 ms each way, so one cycle takes 2200 ms. The 7 dp
        // dot shrinks to about 5 dp, but scale does not change layout, so the row around it never
        // shifts.
        val animated by transition.animateFloat(
            initialValue = 0.72f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1100),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "runningDotScale",
        )
        animated
    }
    // Corner percent 50 makes the square a circle.
    Box(
        modifier = Modifier
            .width(7.dp)
            .height(7.dp)
            .scale(scale)
            .clip(RoundedCornerShape(50))
            .background(colors.gold),
    )
}
