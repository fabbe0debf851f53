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

private val RowShape = RoundedCornerShape(7.dp)

private val SelectedShape = RoundedCornerShape(8.dp)

private val SidebarHorizontal = 10.dp

@Composable
fun SidebarWorkspaceCard(
    activeName: String,
    workspaces: List<WorkspaceChoice>,
    onSelect: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    extraItems: List<MenuItem> = emptyList(),
    /** Optional title attached to the first workspace entry in the dropdown. */
    menuTitle: String? = null,
) {
    val c = DordatroTheme.colors
    // An empty list gives an empty switch section, and menuTitle is then never shown.
    val switchItems =
        workspaces.mapIndexed { index, w ->
            MenuItem(
                w.name,
                remember(w, onSelect) {
                    {
                        // Picking the workspace that is already active never calls onSelect.
                        if (!w.active) {
                            onSelect(w.id)
                        }
                    }
                },
                selected = w.active,
                subtitle = w.subtitle,
                iconText = w.name.trim().take(1).uppercase(),
                dividerTitle = if (index == 0) menuTitle else null,
            )
        }
    var expanded by remember { mutableStateOf(false) }
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    // The edge turns gold while hovered or while the menu is open, fading over 200 ms either way.
    val edge by
        animateColorAsState(
            targetValue = if (hovered || expanded) c.goldLine else c.hairline,
            animationSpec = androidx.compose.animation.core.tween(200),
            label = "workspaceEdge",
        )
    val shape = RoundedCornerShape(9.dp)
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
    // Clip comes before background so the fill follows the rounded corners. Padding comes last so
    // it sits inside the clickable area.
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
        // Taking the leftover width lets long names ellipsize instead of pushing the chevron out.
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
        // Decorative, since the row's semantics already describe the control.
        Icon(
            DordatroGlyphs.chevronsUpDown,
            contentDescription = null,
            tint = c.contentFaint,
            modifier = Modifier.size(13.dp),
        )
    }
        AppMenu(
            expanded = expanded,
            onDismiss = remember { { expanded = false } },
            items = switchItems,
            extraItems = extraItems,
        )
    }
}

// --- shared row chrome ---------------------------------------------------
// Two shapes only: unselected rows corner 7, the selected pill corner 8.
private val INDENT = 28.dp
private const val HOVER_BRIGHTEN = 0.07f
private fun rowShape(selected: Boolean) = if (selected) SelectedShape else RowShape
private fun rowWeight(selected: Boolean) = if (selected) FontWeight.Medium else FontWeight.Normal
private const val DOT_MIN = 0.72f
