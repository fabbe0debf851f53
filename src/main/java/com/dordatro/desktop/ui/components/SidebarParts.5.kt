package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroColors
import com.dordatro.desktop.ui.design.DordatroDimens
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.cssLines

/** Horizontal inset shared by the sidebar surfaces. */
private val SidebarHorizontal = 12.dp
/**
 * One pinned sidebar row: a scope icon, the name and an optional holdings line.
 * When [unreadableMark] occurs in [holdings], that part is drawn in the error color.
 */
@Composable
private fun SidebarPinnedRow(
    icon: ImageVector,
    name: String,
    holdings: String?,
    unreadableMark: String?,
    selected: Boolean,
    colors: DordatroColors,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val (background, interaction) = hoverRow(selected)
    // The same interaction source goes to hoverable and clickable, so hover, focus and click all
    // share one state.
    val focused by interaction.collectIsFocusedAsState()
    // One shape serves both the clip and the focus ring, so their corners line up.
    val shape = RoundedCornerShape(DordatroDimens.radiusXs)
    // The clip comes before the background so the fill gets rounded corners. The padding comes
    // last so it falls inside the clickable, highlighted area.
    Row(
        modifier = modifier.fillMaxWidth()
            .clip(shape)
            .background(background)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            // Tab role plus the selection state for screen readers.
            .semantics { this.selected = selected }
            .padding(horizontal = SidebarHorizontal, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Scope glyph, nudged 1 dp down to sit on the first text line.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = if (selected) colors.content else colors.contentFaint,
            modifier = Modifier.padding(top = 1.dp).size(17.dp),
        )
        // The weight gives the text column the width left over after the icon, so a long name ends
        // in an ellipsis.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(
                name,
                // The name's weight follows the selection state.
                style = DordatroTheme.type.body.cssLines().copy(fontSize = 13.sp, fontWeight = rowWeight(selected), lineHeight = 17.5.sp),
                color = colors.content, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (holdings != null) {
                // Highlights the unreadable mark within the holdings line.
                val annotated = buildAnnotatedString {
                    // Only the first occurrence of the mark is colored. A null mark or one not
                    // found gives -1, and the line is drawn plain.
                    val idx = unreadableMark?.let { holdings.indexOf(it) } ?: -1
                    // The null check is repeated so the compiler lets unreadableMark.length be
                    // used below. Checking idx alone does not allow that.
                    if (unreadableMark != null && idx >= 0) {
                        // This splits the line into prefix, mark and suffix. For example, with "3
                        // files, 1 unreadable" and the mark "1 unreadable", idx is 9, the prefix
                        // is "3 files, " and the suffix is "".
                        append(holdings.substring(0, idx))
                        withStyle(SpanStyle(color = colors.signalError)) { append(unreadableMark) }
                        append(holdings.substring(idx + unreadableMark.length))
                    } else { append(holdings) }
                }
                Text(
                    annotated,
                    style = DordatroTheme.type.body.cssLines().copy(fontSize = 11.5.sp, lineHeight = 16.sp),
                    color = colors.contentFaint,
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
    }
}
