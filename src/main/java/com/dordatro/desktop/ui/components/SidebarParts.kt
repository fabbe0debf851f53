/*
 * Builds the sidebar's Compose pieces: a workspace switcher card that opens an AppMenu, a primary
 * action button, navigation, pinned and conversation rows, a section label, a text link and a
 * pulsing dot. Interactive pieces route hover, focus and clicks through a remembered
 * MutableInteractionSource and read hovered or focused back from it to pick background, border and
 * focus ring. Row shape and label weight come from the shared rowShape and rowWeight helpers, so
 * selected rows switch to the 8dp-corner shape. Menus open from locally remembered flags or from
 * ContextMenuArea, while the caller supplies item lists, callbacks and the selected flag.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.cssLines
import androidx.compose.ui.graphics.Color
import androidx.compose.animation.core.snap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.focusable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.scale
import com.dordatro.desktop.ui.design.LocalReduceMotion

/**
 * Corner shape for unselected rows, also used by SidebarMoreRow for its clip and its focus ring.
 */
private val RowShape = RoundedCornerShape(7.dp)

private val SelectedShape = RoundedCornerShape(8.dp)

/**
 * Horizontal inset shared by the workspace card, nav rows, section labels and the more row, so
 * their contents line up at the same left edge.
 */
private val SidebarHorizontal = 10.dp

/**
 * Shows the active workspace as a 50dp card; clicking it opens an AppMenu listing one entry per
 * workspace, followed by the caller's menuItems as footer.
 */
@Composable
fun SidebarWorkspaceCard(
    activeName: String,
    workspaces: List<WorkspaceChoice>,
    onSelect: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    menuItems: List<MenuItem> = emptyList(),
    /** Optional title attached to the first workspace entry in the dropdown. */
    menuLabel: String? = null,
) {
    // Each workspace becomes a MenuItem whose tile is the first character of the trimmed name,
    // upper-cased (" beta" gives "B"), and only the first entry carries menuLabel as its section
    // title.
    val c = DordatroTheme.colors
    // An empty list gives an empty switch section, and menuLabel is then never shown.
    val switchItems =
        workspaces.mapIndexed { index, w ->
            MenuItem(
                w.name,
                remember(w, onSelect) {
                    {
                        // The remembered lambda keeps one instance until w or onSelect changes;
                        // picking the entry that is already active does nothing, so onSelect only
                        // receives the id of an inactive workspace.
                        if (!w.active) {
                            onSelect(w.id)
                        }
                    }
                },
                checked = w.active,
                subtitle = w.subtitle,
                tile = w.name.trim().take(1).uppercase(),
                section = if (index == 0) menuLabel else null,
            )
        }
    // Open state of the switcher menu: set by clicking the card, cleared by AppMenu's onDismiss.
    var expanded by remember { mutableStateOf(false) }
    // One source feeds both hoverable and clickable, so hovered and focused below describe the
    // same card.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // The border fades over 200 ms to goldLine while the pointer is over the card or its menu is
    // open, and back to hairline otherwise.
    val edge by
        animateColorAsState(
            targetValue = if (hovered || expanded) c.goldLine else c.hairline,
            animationSpec = androidx.compose.animation.core.tween(200),
            label = "workspaceEdge",
        )
    val shape = RoundedCornerShape(9.dp)
    // The outer Box wraps both the card and AppMenu, so the menu is composed in the card's own
    // layout slot with top-start alignment.
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
    // Modifier order matters: clip comes before background and border so both follow the 9dp
    // corners, and clickable comes before padding so the inset area still takes clicks; screen
    // readers hear label and active name together, for example "Workspace: Beta".
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(shape)
                .background(c.surfaceCard)
                .border(1.dp, edge, shape)
                .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
                .hoverable(interaction)
                .handCursor()
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = remember { { expanded = true } },
                ).semantics { contentDescription = "$label: $activeName" }
                .padding(horizontal = SidebarHorizontal),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar tile: the first character of activeName, upper-cased, drawn in onInk on an ink
        // square; an empty name leaves the tile blank.
        Box(
            modifier = Modifier.size(30.dp).clip(RoundedCornerShape(7.dp)).background(c.ink),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                activeName.take(1).uppercase(),
                color = c.onInk,
                style = DordatroTheme.type.body.cssLines().copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        // weight(1f) gives the text column all leftover width, so a long workspace name ellipsizes
        // instead of pushing the chevron out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label.uppercase(),
                color = c.contentFaint,
                style = DordatroTheme.type.sectionLabel.copy(fontSize = 9.5.sp, letterSpacing = 0.95.sp),
                maxLines = 1,
            )
            Text(
                activeName,
                color = c.content,
                style = DordatroTheme.type.body.cssLines().copy(fontSize = 13.5.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
        // Decorative chevron with no description, because the card's semantics already name what
        // it does.
        Icon(
            DordatroGlyphs.chevronsUpDown,
            contentDescription = null,
            tint = c.contentFaint,
            modifier = Modifier.size(13.dp),
        )
    }
        // The per-workspace entries come first, then menuItems as the footer.
        AppMenu(
            expanded = expanded,
            onDismiss = remember { { expanded = false } },
            items = switchItems,
            footer = menuItems,
        )
    }
}

// --- shared row chrome ---------------------------------------------------
// Two shapes only: unselected rows corner 7, the selected pill corner 8.
private val INDENT = 28.dp
/**
 * Alpha of the white layer drawn over the ink background of SidebarPrimaryButton while hovered.
 */
private const val HOVER_BRIGHTEN = 0.07f
private fun rowShape(selected: Boolean) = if (selected) SelectedShape else RowShape
/**
 * Selected rows use medium weight, others normal.
 */
private fun rowWeight(selected: Boolean) = if (selected) FontWeight.Medium else FontWeight.Normal
/**
 * Smallest scale of the RunningDot pulse; the dot grows from 72% to full size and back.
 */
private const val DOT_MIN = 0.72f

/**
 * Full-width 36dp ink button with a plus glyph; the optional shortcutHint is only given to
 * assistive technology and is never drawn.
 */
@Composable
fun SidebarPrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shortcutHint: String? = null
) {
    val colors = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // Two backgrounds stack: ink first, then a 7% white layer while hovered, which lightens the
    // button without needing a second theme colour.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(shape)
            .background(colors.ink)
            // Light overlay while hovered
            .background(if (hovered) Color.White.copy(alpha = HOVER_BRIGHTEN) else Color.Transparent)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick
            )
            .semantics {
                // With label "New" and hint "Ctrl+N" the description reads "New, Ctrl+N"; without
                // a hint it is just the label.
                contentDescription = if (shortcutHint != null) "$label, $shortcutHint" else label
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative and left out of semantics, since the row's description already
        // names the action.
        Icon(
            DordatroGlyphs.plus,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = colors.onInk
        )
        Text(
            label,
            color = colors.onInk,
            style = DordatroTheme.type.body.cssLines().copy(
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
    }
}

/** A sidebar navigation row: an optional icon and a one-line label inside a hover- and
 *  focus-aware clickable row. */
@Composable
fun SidebarNavRow(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Indents the row by INDENT and leaves out its icon.
    nested: Boolean = false,
    // Draws the row in the ink colour and gives it the button role instead of the tab role.
    emphasized: Boolean = false,
) {
    val colors = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Selection wins over hover; snap() applies the new colour at once, so the row has no fade.
    val background by animateColorAsState(
        targetValue = when {
            selected -> colors.selection
            hovered -> colors.hover
            else -> Color.Transparent
        },
        animationSpec = snap(),
        label = "navRow",
    )
    val shape = rowShape(selected)
    // This padding is applied before background and clickable, so a nested row's highlight and
    // click area start after the indent rather than under it.
    val labelIndent = if (nested) INDENT else 0.dp

    // Rows are 34dp tall; the horizontal padding comes after clickable, so clicks on the inset
    // still reach onClick.
    Row(
        modifier = modifier
            .padding(start = labelIndent)
            .fillMaxWidth()
            .height(34.dp)
            .clip(shape)
            .background(background)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = if (emphasized) Role.Button else Role.Tab,
                onClick = onClick,
            )
            // Exposes the row's selection state to accessibility services.
            .semantics { this.selected = selected }
            .padding(horizontal = SidebarHorizontal),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indented rows show no icon.
        if (!nested) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = when {
                    // Emphasized wins over selected for the icon tint, so an emphasized row keeps
                    // ink even while selected.
                    emphasized -> colors.ink
                    selected -> colors.content
                    else -> colors.contentFaint
                },
            )
        }
        // Label weight turns medium when selected, while the label colour depends only on
        // emphasized.
        Text(
            text = label,
            style = DordatroTheme.type.body.cssLines().copy(
                fontSize = 13.sp,
                fontWeight = rowWeight(selected),
            ),
            color = if (emphasized) colors.ink else colors.content,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Declared elsewhere in this file:
//   private val SidebarHorizontal: Dp
//   private fun rowShape(selected: Boolean): RoundedCornerShape

private val MonoFontFamily = FontFamily.Monospace

// ── Section label ────────────────────────────────────────────

/**
 * An uppercase, single-line section header in the sidebar.
 */
@Composable
fun SidebarLabel(text: String, modifier: Modifier = Modifier) {
    // Upper-cases the text itself, so callers pass it in normal case; the 20dp top gap separates a
    // group from the rows above it.
    val theme = DordatroTheme.colors
    Text(
        text = text.uppercase(),
        style = DordatroTheme.type.sectionLabel.copy(letterSpacing = 0.95.sp),
        color = theme.contentFaint,
        maxLines = 1,
        modifier = modifier.padding(
            start = SidebarHorizontal,
            top = 20.dp,
            end = SidebarHorizontal,
            bottom = 4.dp,
        ),
    )
}

// ── Pinned row ───────────────────────────────────────────────

/**
 * A pinned conversation row: leading glyph, monospace name, an optional holdings summary
 * as supporting text, and an optional unreadable-state mark. An optional context [menuItems]
 * can be attached.
 */
@Composable
fun SidebarPinnedRow(
    name: String,
    icon: ImageVector,
    holdingsText: String?,
    unreadableMark: String?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    menuItems: (() -> List<MenuItem>)? = null,
) {
    val theme = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()

    // Same selection-over-hover rule as SidebarNavRow; the state object is read through value
    // inside the row lambda.
    val background = animateColorAsState(
        targetValue = when {
            selected -> theme.selection
            hovered -> theme.hover
            else -> Color.Transparent
        },
        animationSpec = snap(),
        label = "pinnedRow",
    )

    val shape = rowShape(selected)

    // The row is built as a lambda so it can be composed either inside ContextMenuArea or on its
    // own, without duplicating the layout; selected rows also get a 1dp ink border.
    val row: @Composable () -> Unit = {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(38.dp)
                .clip(shape)
                .background(background.value)
                .then(
                    if (selected) Modifier.border(1.dp, theme.ink, shape)
                    else Modifier,
                )
                .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
                .hoverable(interaction)
                .focusable(interactionSource = interaction)
                .clickable(interactionSource = interaction, indication = null) { onClick() }
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon and name move to ink and content when selected, and both use contentSecondary
            // otherwise.
            Icon(
                icon,
                contentDescription = null,
                tint = if (selected) theme.ink else theme.contentSecondary,
                modifier = Modifier.size(13.dp),
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // Line height is 13sp × 1.3, i.e. 16.9sp, set here because this style does not
                // start from the theme's body style.
                Text(
                    name,
                    style = TextStyle(
                        fontFamily = MonoFontFamily,
                        fontSize = 13.sp,
                        lineHeight = 13.sp * 1.3,
                    ),
                    color = if (selected) theme.content else theme.contentSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With null holdingsText the column holds only the name, centred vertically in the
                // 38dp row.
                if (holdingsText != null) {
                    Text(
                        holdingsText,
                        style = DordatroTheme.type.caption.copy(fontSize = 9.sp),
                        color = theme.contentFaint.copy(alpha = 0.6f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The mark sits after the weighted text column, so a long name ellipsizes before it
            // instead of pushing it out.
            if (unreadableMark != null) {
                Text(
                    unreadableMark,
                    style = DordatroTheme.type.caption.copy(fontSize = 9.sp),
                    color = theme.signalWarn,
                    modifier = Modifier.padding(start = 2.dp),
                )
            }
        }
    }

    // Without menuItems the row gets no right-click menu; the lambda is only handed to
    // ContextMenuArea, not called here.
    if (menuItems != null) {
        ContextMenuArea(menuItems) { row() }
    } else {
        row()
    }
}

// ── Conversation row ─────────────────────────────────────────

/**
 * A recent-conversation row: a small dot (accent while selected or running, faint otherwise)
 * and a mono title, with an inline trailing ⋯ (the equivalent menu) while hovered, focused or
 * open. Right-clicking the row opens the [menuItems]; there is **no** persistent delete button.
 */
@Composable
fun SidebarChatRow(
    title: String,
    selected: Boolean,
    running: Boolean,
    onClick: () -> Unit,
    moreDescription: String,
    menuItems: () -> List<MenuItem>,
    modifier: Modifier = Modifier,
) {
    val theme = DordatroTheme.colors
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // Holds whether the ⋯ menu is open; it also keeps the ⋯ button visible while the menu is
    // showing.
    val menuOpen = remember { mutableStateOf(false) }

    // A plain colour rather than an animated state, so the background changes immediately.
    val background = when {
        selected -> theme.selection
        hovered -> theme.hover
        else -> Color.Transparent
    }
    val shape = rowShape(selected)
    // Because menuOpen is part of this condition, the box hosting AppMenu stays composed while the
    // menu is open, even after the pointer leaves the row; closing the menu hides the button again
    // unless the row is still hovered or focused.
    val showMore = hovered || focused || menuOpen.value

    // Right-clicking anywhere on the row opens the same menuItems that the ⋯ button shows.
    ContextMenuArea(menuItems) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .height(30.dp)
                .clip(shape)
                .background(background)
                .then(if (selected) Modifier.border(1.dp, theme.ink, shape) else Modifier)
                .hoverable(interaction)
                .focusable(interactionSource = interaction)
                .clickable(interactionSource = interaction, indication = null) { onClick() }
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 5dp dot is the only place running is used: it changes the colour, not the size
            // or motion.
            Box(
                modifier = Modifier.size(5.dp).clip(CircleShape)
                    .background(if (selected || running) theme.ink else theme.contentFaint),
            )
            Text(
                title,
                modifier = Modifier.weight(1f),
                style = TextStyle(fontFamily = MonoFontFamily, fontSize = 12.sp),
                color = if (selected) theme.ink else theme.contentSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The ⋯ box is its own clickable and only sets menuOpen; it has a separate remembered
            // interaction source, so its presses and focus are tracked apart from the row's
            // source.
            if (showMore) {
                Box(
                    modifier = Modifier
                        .size(width = 22.dp, height = 18.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                            menuOpen.value = true
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The tint brightens to contentSecondary only while the pointer is over the
                    // row.
                    Icon(
                        Icons.Outlined.MoreVert,
                        contentDescription = moreDescription,
                        tint = if (hovered) theme.contentSecondary else theme.contentFaint,
                        modifier = Modifier.size(12.dp),
                    )
                    // menuItems() is called again on each recomposition of this box, including
                    // while the menu is closed; dismissing sets menuOpen back to false.
                    AppMenu(menuOpen.value, { menuOpen.value = false }, menuItems())
                }
            }
        }
    }
}



/**
 * A gold text link with button semantics, using the 7dp row shape for its clip and focus ring and
 * the same horizontal inset as the nav rows.
 */
@Composable
fun SidebarMoreRow(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only focus is read from this source, so hovering gives this row no visual change.
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    // The body style goes through cssLines before the size is set to 12.5sp, the same base the nav
    // row labels use.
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

/**
 * A 7dp gold dot that pulses in size unless reduce motion is on.
 */
@Composable
private fun RunningDot() {
    val colors = DordatroTheme.colors
    val reduceMotion = LocalReduceMotion.current
    // With reduced motion the dot stays at full size instead of pulsing.
    val scale = if (reduceMotion) {
        1f
    } else {
        // The transition is only created in the animated branch, so turning reduce motion on
        // removes it from composition.
        val transition = rememberInfiniteTransition(label = "runningDot")
        // Scale runs from 0.72 to 1 over 1100 ms and then reverses, a 2200 ms cycle; at its
        // smallest the 7dp dot draws about 5dp wide.
        val animated by transition.animateFloat(
            initialValue = DOT_MIN,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1100),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "runningDotScale",
        )
        animated
    }
    // scale comes before clip and background, so the whole dot shrinks on screen while its layout
    // stays 7dp and neighbours don't shift; RoundedCornerShape(50) means 50% corners, which makes
    // a circle.
    Box(
        modifier = Modifier
            .width(7.dp)
            .height(7.dp)
            .scale(scale)
            .clip(RoundedCornerShape(50))
            .background(colors.gold),
    )
}
