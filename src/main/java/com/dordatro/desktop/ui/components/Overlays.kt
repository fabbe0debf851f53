package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/** The shared dialog-close ✕ button: a 30dp ghost square. */
@Composable
private fun DialogCloseButton(
    label: String,
    onClick: () -> Unit,
) {
    val colors = DordatroTheme.colors
    // One interaction source feeds hoverable, clickable and both state collectors, so hover and
    // focus reflect the same pointer and focus events. A separate source for clickable would leave
    // the hover fill unaware of the button.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    val paper by animateColorAsState(
        targetValue = if (hovered) colors.hover else Color.Transparent,
        animationSpec = tween(durationMillis = 200),
        label = "closePaper",
    )
    val ink by animateColorAsState(
        targetValue = if (hovered) colors.content else colors.contentFaint,
        animationSpec = tween(durationMillis = 200),
        label = "closeInk",
    )
    val shape = RoundedCornerShape(8.dp)
    // clip comes before background so the hover fill follows the 8dp rounded corners instead of
    // painting a square; the same shape feeds the focus ring.
    Box(
        modifier =
            Modifier
                .size(30.dp)
                .clip(shape)
                .background(paper)
                .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
                .hoverable(interactionSource = source)
                .handCursor()
                .clickable(
                    interactionSource = source,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // No description on the icon, because the surrounding Box already carries the label; a
        // second one would be announced twice.
        Icon(
            imageVector = DordatroGlyphs.closeX,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ink,
        )
    }
}

/**
 * A modal dialog overlay.
 *
 * [body] is the dialog content, followed by an action footer with the optional
 * [dismiss] and the [confirm] action. With a [header] the dialog uses the
 * header'd card: [header] fills the top row, [onClose] adds the close ✕, and the
 * [footerStart] slot + `secondary?` + `primary` sit at the panel's bottom edge.
 * With [header] `null` it keeps the plain padded layout and [title] becomes a heading.
 *
 * [title] (when non-null) labels the pane for screen readers. The primary action
 * is the keyboard default (Enter) unless [destructive] is set. Escape always
 * routes to [onDismiss].
 */
@Composable
fun AppDialog(
    title: String?,
    onDismiss: () -> Unit,
    confirm: DialogAction,
    dismiss: DialogAction? = null,
    destructive: Boolean = false,
    wide: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    closeLabel: String = "",
    footerStart: (@Composable () -> Unit)? = null,
    width: Dp? = null,
    body: @Composable () -> Unit,
) {
    // The window's dismiss request and the panel's Escape handler both route to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        // Size the window to the card rather than the platform default width.
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        DialogPanel(
            title = title,
            onDismiss = onDismiss,
            primary = confirm,
            secondary = dismiss,
            destructive = destructive,
            wide = wide,
            header = header,
            onClose = onClose,
            closeLabel = closeLabel,
            footerStart = footerStart,
            width = width,
            body = body,
        )
    }
}

/**
 * Just the dialog **card** — no window, no scrim — for callers that already live
 * inside a [Dialog]. [AppDialog] is `Dialog` + this.
 *
 * [wide] selects the ceiling width ([DordatroSizes.dialogWide]) over
 * [DordatroSizes.dialogNarrow]; [width] overrides both with a caller-chosen fixed width.
 */
@Composable
fun DialogPanel(
    title: String?,
    onDismiss: () -> Unit,
    primary: DialogAction,
    secondary: DialogAction? = null,
    destructive: Boolean = false,
    wide: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    closeLabel: String = "",
    footerStart: (@Composable () -> Unit)? = null,
    width: Dp? = null,
    body: @Composable () -> Unit,
) {
    val colors = DordatroTheme.colors
    // A non-null header switches the corner radius, the surface colour and the whole layout below.
    val redesigned = header != null
    // The same shape drives both the border and the Surface, so the hairline traces the rounded
    // corners.
    val shape = if (redesigned) RoundedCornerShape(DESIGN_CORNER) else DordatroShapes.pane
    Surface(
        modifier =
            Modifier
                .then(
                    if (width != null) {
                        // A fixed width ignores wide entirely; the card does not shrink to its
                        // content.
                        Modifier.width(width)
                    } else {
                        // A ceiling, not a size: the card hugs its content below the max.
                        Modifier.widthIn(
                            max = if (wide) DordatroSizes.dialogWide else DordatroSizes.dialogNarrow,
                        )
                    },
                ).border(DordatroSizes.hairline, colors.hairline, shape)
                // Label the pane as the title (header'd dialogs carry no visible
                // title) so assistive tech announces it.
                .semantics { if (title != null) paneTitle = title }
                .onPreviewKeyEvent { event ->
                    when {
                        // Only KeyDown is acted on; KeyUp returns false, so one press never fires
                        // an action twice.
                        event.type != KeyEventType.KeyDown -> {
                            false
                        }

                        // Escape is checked before Enter and consumed here, so it dismisses the
                        // card even when a focused child would otherwise take the key.
                        event.key == Key.Escape -> {
                            onDismiss()
                            true
                        }

                        // A destructive action must never fire on a reflexive Enter.
                        event.key == Key.Enter && primary.enabled && !destructive -> {
                            // When the primary is disabled or the dialog is destructive, Enter
                            // falls through to the else branch and stays available to focused
                            // children such as text fields.
                            primary.onClick()
                            true
                        }

                        else -> {
                            false
                        }
                    }
                },
        shape = shape,
        color = if (redesigned) colors.surface else colors.surfaceCard,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
    ) {
        if (header != null) {
            // Header'd frame: header row, body, action footer.
            Column {
                // Header: filler + optional ✕.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 22.dp, end = 24.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the header all the width left over, which pushes the ✕ to
                    // the end edge.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        header()
                    }
                    if (onClose != null) {
                        // The 15dp gap exists only alongside the button, so a header without
                        // onClose runs to the end padding.
                        Spacer(Modifier.width(15.dp))
                        DialogCloseButton(label = closeLabel, onClick = onClose)
                    }
                }
                // Body: the caller owns its padding.
                body()
                // Footer: a start slot pinned left, then secondary and primary.
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 26.dp, end = 24.dp, bottom = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // This weighted box is laid out even when footerStart is null, so the action
                    // buttons stay pinned to the end edge.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        footerStart?.invoke()
                    }
                    if (secondary != null) {
                        PageButton(
                            label = secondary.label,
                            onClick = secondary.onClick,
                            enabled = secondary.enabled,
                        )
                    }
                    // The primary button is always shown; only the secondary is optional.
                    PageButton(
                        label = primary.label,
                        onClick = primary.onClick,
                        style = PageButtonStyle.Primary,
                        enabled = primary.enabled,
                    )
                }
            }
        } else {
            // The plain layout pads title, body and footer uniformly; in the header'd layout the
            // body brings its own padding.
            Column(modifier = Modifier.padding(DordatroSpacing.xl)) {
                // The visible heading appears only here; header'd dialogs rely on paneTitle alone.
                if (title != null) {
                    AppText(title, role = TextRole.Title)
                    Spacer(Modifier.height(DordatroSpacing.md))
                }
                body()
                Spacer(Modifier.height(DordatroSpacing.xl))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    if (secondary != null) {
                        AppButton(
                            secondary.label,
                            onClick = secondary.onClick,
                            enabled = secondary.enabled,
                            style = ButtonStyle.Secondary,
                        )
                        // The gap follows the secondary only, so a lone primary sits flush against
                        // the end.
                        Spacer(Modifier.width(DordatroSpacing.sm))
                    }
                    // In this layout destructive changes the button style as well as suppressing
                    // Enter.
                    AppButton(
                        primary.label,
                        onClick = primary.onClick,
                        enabled = primary.enabled,
                        style = if (destructive) ButtonStyle.Destructive else ButtonStyle.Primary,
                    )
                }
            }
        }
    }
}

/** The header'd dialog card's corner radius. */
private val DESIGN_CORNER = 20.dp

/**
 * A popover card in a focusable popup; Escape dismisses it. Callers own the
 * content rows and their click semantics.
 *
 * Placement:
 *  - default ([underAnchor] = false) — at the root's top-start.
 *  - [underAnchor] = true — docked beneath the anchor through [MenuPosition],
 *    [MENU_GAP] below it and [MENU_MARGIN] from the edges.
 */
@Composable
fun Popover(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    underAnchor: Boolean = false,
    content: @Composable () -> Unit,
) {
    val colors = DordatroTheme.colors
    val density = LocalDensity.current
    val position =
        remember(underAnchor, density) {
            if (underAnchor) {
                // MenuPosition takes pixels, so the Dp constants are rounded to whole pixels under
                // the current density.
                with(density) {
                    MenuPosition(
                        point = null,
                        gap = MENU_GAP.roundToPx(),
                        margin = MENU_MARGIN.roundToPx(),
                        room = 0,
                    )
                }
            } else {
                null
            }
        }

    // One card lambda is shared by both Popup branches, so either placement shows the same border,
    // width range and Escape handling.
    @Suppress("ComplexCondition")
    val card: @Composable () -> Unit = {
        Surface(
            modifier =
                modifier
                    .widthIn(
                        min = DordatroSizes.inspectorMin,
                        max = DordatroSizes.dialogWide,
                    ).border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pane)
                    .onPreviewKeyEvent { event ->
                        when {
                            // Any non-KeyDown event, or any key other than Escape, passes through
                            // unconsumed to the content rows.
                            event.type != KeyEventType.KeyDown -> false
                            event.key != Key.Escape -> false

                            else -> {
                                onDismiss()
                                true
                            }
                        }
                    },
            shape = DordatroShapes.pane,
            color = colors.surfaceCard,
            tonalElevation = 0.dp,
            shadowElevation = DordatroSpacing.xs,
        ) {
            Column(modifier = Modifier.padding(DordatroSpacing.lg)) {
                content()
            }
        }
    }

    // The popup must be focusable to receive key events at all; without it the Escape handler
    // above never runs.
    val properties = PopupProperties(focusable = true)

    if (position != null) {
        // Docked beneath the anchor.
        Popup(
            popupPositionProvider = position,
            onDismissRequest = onDismiss,
            properties = properties,
        ) { card() }
    } else {
        // Top-start corner pinned to the root's top-start.
        Popup(
            alignment = Alignment.TopStart,
            offset = IntOffset.Zero,
            onDismissRequest = onDismiss,
            properties = properties,
        ) { card() }
    }
}
