package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.cssLines

@Composable
fun SidebarPrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shortcutHint: String? = null
) {
    val colors = DordatroTheme.colors
    // Remembered so hover and focus state survive recomposition. The same source feeds hoverable,
    // clickable and both collected states, so they all agree.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // Clip comes before both backgrounds so the ink and the hover overlay keep the rounded shape.
    // With indication = null there is no default press effect, so the overlay and focus ring are
    // the only visual feedback.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(36.dp)
            .clip(shape)
            .background(colors.ink)
            // Light overlay while hovered
            .background(if (hovered) Color.White.copy(alpha = 0.07f) else Color.Transparent)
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
                // When present, the shortcut hint is only announced, never drawn. Example: "New
                // chat, Ctrl+N".
                contentDescription = if (shortcutHint != null) "$label, $shortcutHint" else label
            },
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decorative, so it has no description of its own. The row's semantics carry the label.
        Icon(
            DordatroGlyphs.Plus,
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
