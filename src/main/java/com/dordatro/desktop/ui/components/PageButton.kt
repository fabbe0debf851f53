package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

/**
 * Page-level buttons. They're hairline-bordered and small, they **lift on hover** (a faint
 * shadow) and press inward with a subtle scale. Three [PageButtonStyle]s set their colours.
 */

/** Press scale and timing, and how much a hovered primary button brightens. */
private const val PRESS_SCALE = 0.985f
/**
 * Pressing in takes 60ms and releasing takes 200ms, so the press feels immediate and the release
 * settles gently.
 */
private const val PRESS_MILLIS = 60
/**
 * This is the alpha of a white layer drawn over Primary's ink on hover, since Primary's own paper
 * colour doesn't change.
 */
private const val BRIGHTEN = 0.07f

/** A disabled button fades to this so it is distinguishable from an enabled one. */
private const val DISABLED_ALPHA = 0.45f

enum class PageButtonStyle { Primary, Secondary, Quiet }

@Composable
fun PageButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PageButtonStyle = PageButtonStyle.Secondary,
    small: Boolean = false,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    trailingGlyph: ImageVector? = null,
) {
    val colors = DordatroTheme.colors
    // Reduced motion only suppresses the press scale. Colour fades and the hover shadow still run.
    val reduceMotion = LocalReduceMotion.current
    // One interaction source feeds hoverable and clickable, so the hover, press and focus states
    // all read from the same stream of interactions.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(if (small) 7.dp else 8.dp)
    // A disabled button shows no hover lift and keeps the resting look.
    val hovered = enabled && isHovered

    val targetPaper = when (style) {
        PageButtonStyle.Primary -> colors.ink
        PageButtonStyle.Secondary -> if (hovered) colors.hover else colors.surfaceCard
        PageButtonStyle.Quiet -> if (hovered) colors.goldSoft else Color.Transparent
    }
    // Only the fill animates, over 200ms. Border and content colours switch instantly when the
    // style changes.
    val paper by animateColorAsState(targetPaper, tween(200), label = "pageButtonPaper")
    val border = when (style) {
        PageButtonStyle.Primary -> colors.ink
        PageButtonStyle.Secondary -> colors.hairline
        PageButtonStyle.Quiet -> colors.goldLine
    }
    val content = when (style) {
        PageButtonStyle.Primary -> colors.onInk
        PageButtonStyle.Secondary -> colors.content
        PageButtonStyle.Quiet -> colors.gold
    }

    // Press: a subtle inward scale, skipped under reduced motion.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed && enabled && !reduceMotion) PRESS_SCALE else 1f,
        animationSpec = tween(if (isPressed) PRESS_MILLIS else 200),
        label = "pageButtonPress",
    )
    // Hover lift: Primary lifts further than Secondary, Quiet never lifts, and there is no
    // lift at all when disabled.
    val lift = if (!hovered || style == PageButtonStyle.Quiet) {
        // Quiet buttons and unhovered or disabled ones draw no shadow, because zero elevation
        // draws nothing.
        0.dp
    } else {
        if (style == PageButtonStyle.Primary) 6.dp else 3.dp
    }

    // Modifier order matters. The layer comes first, so the shadow, fill and border all scale and
    // fade together. The shadow sits before clip so it isn't cut off. Clip comes before background
    // so the fill keeps the rounded corners. Padding comes last, so it insets only the content,
    // not the clickable or bordered area.
    Row(
        modifier = modifier
            .height(if (small) 30.dp else 38.dp)
            .graphicsLayer {
                // Scale and the 1dp sink apply only while pressScale is below 1. Reduced motion
                // pins it at 1, which also drops the sink. On release the sink stays until the
                // scale animation reaches 1.
                scaleX = pressScale
                scaleY = pressScale
                // While pressed the button also sinks by 1dp.
                translationY = if (pressScale < 1f) 1.dp.toPx() else 0f
                // Disabled buttons read as seen on paper but inert.
                alpha = if (enabled) 1f else DISABLED_ALPHA
            }
            .shadow(
                elevation = lift,
                shape = shape,
                ambientColor = if (style == PageButtonStyle.Primary) colors.ink else Color.Black,
                spotColor = if (style == PageButtonStyle.Primary) colors.ink else Color.Black,
            )
            .clip(shape)
            .background(paper)
            // Primary's hover brightens its ink toward off-white.
            .background(if (style == PageButtonStyle.Primary && hovered) Color.White.copy(alpha = BRIGHTEN) else Color.Transparent)
            .border(1.dp, border, shape)
            .then(if (isFocused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interactionSource = interactionSource, enabled = enabled)
            .handCursor(enabled = enabled)
            .clickable(
                interactionSource = interactionSource,
                indication = null, // the scale + brighten is the feedback
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = if (small) 12.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(if (small) 7.dp else 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description of its own because the label text already names the button.
        if (icon != null) Icon(icon, null, Modifier.size(if (small) 14.dp else 15.dp), content)
        Text(
            text = label,
            color = content,
            maxLines = 1,
            style = DordatroTheme.type.meta.copy(
                fontSize = if (small) 12.sp else 13.sp,
                fontWeight = if (style == PageButtonStyle.Primary) FontWeight.Medium else FontWeight.Normal,
            ),
        )
        // The trailing icon stays at 12dp in both sizes.
        if (trailingGlyph != null) Icon(trailingGlyph, null, Modifier.size(12.dp), content)
    }
}

/** Icon-only companion to [PageButton]; its background changes on hover. */
@Composable
fun PageIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This button has no disabled state and is always clickable. At 38dp it matches a regular
    // PageButton's height.
    val colors = DordatroTheme.colors
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    val paper by animateColorAsState(
        if (isHovered) colors.hover else colors.surfaceCard,
        tween(200), label = "pageIcon",
    )
    // The inner icon's description is left null because the semantics modifier supplies the label.
    Box(
        modifier = modifier
            .size(38.dp)
            .clip(shape)
            .background(paper)
            .border(1.dp, colors.hairline, shape)
            .then(if (isFocused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interactionSource = interactionSource)
            .handCursor()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            // An icon-only button is the accessibility smell Compose won't catch for us: without a
            // name a screen reader announces it as just "button".
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { Icon(icon, null, Modifier.size(15.dp), colors.content) }
}
