package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroTheme

/*
 * Draws one chat list row with an icon, a title and optional preview, a timestamp,
 * and a pin toggle, and it reacts to hover and focus.
 */
@Composable
fun ChatListRow(
    title: String,
    preview: String?,
    whenText: String,
    pinned: Boolean,
    onClick: () -> Unit,
    onTogglePin: () -> Unit,
    pinLabel: String,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    // One interaction source is shared by hoverable and clickable, so hover and keyboard focus are
    // read from the same place and drive the fill, the icon tint and the pin toggle together.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(10.dp)
    // Clip comes before background so the hover fill takes the rounded 10dp shape. The ripple is
    // turned off (indication = null), so the hover fill and focus ring are the only feedback.
    Row(
        modifier = modifier
            .bleed(12.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(if (hovered) colors.surfaceCard else Color.Transparent)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interactionSource)
            .handCursor()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Because the row is top-aligned, the 3dp offset lowers the 18dp icon toward the title's
        // first line.
        Icon(
            DordatroGlyphs.chat,
            contentDescription = null,
            modifier = Modifier.padding(top = 3.dp).size(18.dp),
            tint = if (hovered) colors.gold else colors.contentFaint,
        )
        // Weight 1 gives the text column only the width left over, so long titles get an ellipsis
        // instead of pushing the timestamp or pin aside.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                title,
                color = colors.content,
                style = DordatroTheme.type.rowTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null preview drops the second line, but an empty string still renders it with its
            // 5dp gap.
            if (preview != null) {
                Text(
                    preview,
                    color = colors.contentSecondary,
                    style = DordatroTheme.type.preview,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }
        }
        // The 72dp minimum width lines timestamps up in one right-aligned column across rows,
        // whatever the text length.
        Text(
            whenText,
            color = colors.contentFaint,
            style = DordatroTheme.type.meta.copy(fontSize = 12.sp, lineHeight = 16.sp),
            modifier = Modifier.padding(top = 5.dp).widthIn(min = 72.dp),
            textAlign = TextAlign.End,
            maxLines = 1,
        )
        // The row's hover state is passed in, so the toggle can respond to hovering anywhere in
        // the row.
        PinToggle(pinned = pinned, rowHovered = hovered, label = pinLabel, onClick = onTogglePin)
    }
}
