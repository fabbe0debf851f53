/*
 * Provides the app's two button composables, a labelled button and an icon-only button, both
 * styled from the theme's colors, shapes and sizes. AppButton collects focus and hover from one
 * interaction source and passes them, with the style, to buttonLook. buttonLook builds a
 * ButtonLook from buttonContainer, buttonContent and buttonBorder and hands it to the Material
 * Button. AppIconButton skips that path and picks its background, icon tint and focus border
 * inline from selected, enabled and focus. Both set their own semantics description, so their
 * inner icons pass null.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dordatro.desktop.ui.design.DordatroColors
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Hovered Primary buttons draw ink at 88% opacity instead of fully opaque ink.
 */
private const val HOVER_ALPHA = 0.88f

/**
 * The one button: four styles, hover/focus/disabled, one height,
 * one focus ring, optional leading icon; a shortcut hint is folded into the
 * accessibility description.
 *
 * Hover and focus are tracked through a single [MutableInteractionSource] shared with the
 * underlying [Button].
 */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.Secondary,
    enabled: Boolean = true,
    leadingIcon: DordatroIcon? = null,
    shortcutHint: String? = null,
    accessibilityLabel: String? = null,
    flush: Boolean = false,
    compact: Boolean = false,
) {
    val colors = DordatroTheme.colors
    // The source is remembered, so it and the focus and hover state collected from it survive
    // recomposition. It is also passed to Button, whose events drive these flags.
    val interactions = remember { MutableInteractionSource() }
    val isFocused by interactions.collectIsFocusedAsState()
    val isHovered by interactions.collectIsHoveredAsState()
    // Focus alone is not enough. The ring shows only while keyboardInUse() also returns true;
    // otherwise the style's normal border is used.
    val showFocusRing = isFocused && keyboardInUse()

    // This is recomputed whenever hover or focus changes. It covers enabled colors only, because
    // the disabled colors are set separately in buttonColors.
    val look = buttonLook(style, colors, isHovered, showFocusRing)
    // An explicit accessibilityLabel replaces the hint entirely. Without one, text "Save" and
    // hint "Ctrl+S" read as "Save, Ctrl+S".
    val description = accessibilityLabel
        ?: shortcutHint?.let { "$text, $it" }
        ?: text

    // Disabled Primary buttons keep a hairline-colored fill, while other styles go transparent.
    // flush wins over compact, so flush and compact together still give 0.dp horizontal padding.
    // Vertical padding is zero and the height comes from the modifier, which uses chipHeight when
    // compact.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = DordatroShapes.control,
        colors = ButtonDefaults.buttonColors(
            containerColor = look.container,
            contentColor = look.content,
            disabledContainerColor = if (style == ButtonStyle.Primary) colors.hairline else Color.Transparent,
            disabledContentColor = colors.contentSecondary,
        ),
        border = look.border,
        contentPadding = PaddingValues(
            horizontal = if (flush) 0.dp else if (compact) DordatroSpacing.sm else DordatroSpacing.md,
            vertical = 0.dp,
        ),
        interactionSource = interactions,
        modifier = modifier
            .height(if (compact) DordatroSizes.chipHeight else DordatroSizes.controlHeight)
            .handCursor(enabled)
            .semantics { contentDescription = description },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (leadingIcon != null) {
                Icon(
                    imageVector = leadingIcon.vector,
                    contentDescription = null,
                    modifier = Modifier.size(DordatroSizes.iconSizeSmall),
                )
                // The gap is added only with an icon, so a text-only button has no leading space.
                Spacer(Modifier.width(DordatroSpacing.xs))
            }
            Text(text = text, maxLines = 1, style = DordatroTheme.type.body)
        }
    }
}

/**
 * Icon-only button at control height. [compact] uses the small icon size.
 */
@Composable
fun AppIconButton(
    icon: DordatroIcon,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    flipped: Boolean = false,
    compact: Boolean = false,
) {
    val colors = DordatroTheme.colors
    val interactions = remember { MutableInteractionSource() }
    // Only focus is collected here. The ring border below appears on any focus, without
    // AppButton's keyboardInUse() check.
    val isFocused by interactions.collectIsFocusedAsState()

    // Icon-only buttons never render unnamed: the contentDescription is the content description.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        interactionSource = interactions,
        modifier = modifier
            .handCursor(enabled)
            .size(DordatroSizes.controlHeight)
            .clip(DordatroShapes.control)
            .background(if (selected) colors.inkWash else Color.Transparent)
            .then(if (isFocused) Modifier.focusRingBorder() else Modifier)
            .semantics {
                this.contentDescription = contentDescription
                // selected is assigned only when true, so unselected buttons leave the property
                // unset.
                if (selected) this.selected = true
            },
    ) {
        // When flipped, scale(1f, -1f) mirrors the icon top to bottom. compact shrinks only the
        // icon; the button stays a controlHeight square.
        Icon(
            imageVector = icon.vector,
            contentDescription = null,
            modifier = Modifier
                .size(if (compact) DordatroSizes.iconSizeSmall else DordatroSizes.iconSize)
                .then(if (flipped) Modifier.scale(1f, -1f) else Modifier),
            tint = when {
                // The order of the branches matters: a disabled button gets the hairline tint even
                // when it is selected.
                !enabled -> colors.hairline
                selected -> colors.ink
                else -> colors.contentSecondary
            },
        )
    }
}

/**
 * Holds the enabled-state fill, content color and optional border for one AppButton; a null border
 * means no outline.
 */
private data class ButtonLook(
    val container: Color,
    val content: Color,
    val border: BorderStroke?,
)

private fun buttonLook(
    style: ButtonStyle,
    colors: DordatroColors,
    hovered: Boolean,
    focused: Boolean,
): ButtonLook = ButtonLook(
    container = buttonContainer(style, colors, hovered),
    content = buttonContent(style, colors),
    border = buttonBorder(style, colors, focused),
)

/**
 * Secondary and Destructive share the surface fill and hover color. They differ only in content
 * color and border.
 */
private fun buttonContainer(style: ButtonStyle, colors: DordatroColors, hovered: Boolean): Color =
    when (style) {
        ButtonStyle.Primary -> if (hovered) colors.ink.copy(alpha = HOVER_ALPHA) else colors.ink
        ButtonStyle.Secondary, ButtonStyle.Destructive ->
            if (hovered) colors.hover else colors.surface
        ButtonStyle.Quiet -> if (hovered) colors.hover else Color.Transparent
    }

private fun buttonContent(style: ButtonStyle, colors: DordatroColors): Color =
    when (style) {
        ButtonStyle.Primary -> colors.onInk
        ButtonStyle.Secondary -> colors.content
        ButtonStyle.Destructive -> colors.signalError
        ButtonStyle.Quiet -> colors.ink
    }

private fun buttonBorder(style: ButtonStyle, colors: DordatroColors, focused: Boolean): BorderStroke? =
    when {
        // Focus takes priority over style. A focused Destructive button shows the ink focus ring
        // instead of its error border, and Primary and Quiet get a border only when focused.
        focused -> BorderStroke(DordatroSizes.focusRing, colors.ink)
        style == ButtonStyle.Secondary -> BorderStroke(DordatroSizes.hairline, colors.hairline)
        style == ButtonStyle.Destructive -> BorderStroke(DordatroSizes.hairline, colors.signalError)
        else -> null
    }
