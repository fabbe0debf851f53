package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroColors
import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * One row of a file list: icon, name with an optional note, an optional status slot, then kind,
 * size and time in fixed-width columns.
 */
@Composable
private fun pageFileRowContent(
    modifier: Modifier,
    shape: RoundedCornerShape,
    interaction: MutableInteractionSource,
    onClick: (() -> Unit)?,
    menu: (() -> Unit)?,
    paper: State<Color>,
    focused: State<Boolean>,
    menuOpen: MutableState<Boolean>,
    failed: Boolean,
    colors: DordatroColors,
    status: (@Composable () -> Unit)?,
    kind: String,
    size: String,
    whenText: String,
    hovered: State<Boolean>,
    name: String,
    note: String?,
) {
    // Clip comes before background so the paper fill follows the rounded shape. The click shares
    // the hover interaction source, and indication is null, so no ripple is drawn.
    Row(
        modifier
            .bleed(12.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(paper.value)
            .then(if (focused.value) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
            ) {
                // Without a click handler, a click opens the row menu instead.
                if (onClick != null) {
                    onClick()
                } else if (menu != null) {
                    menuOpen.value = true
                }
            }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A failed row swaps the file glyph for a warning in the error colour, which takes
        // priority over the hover gold.
        Icon(
            if (failed) DordatroIcon.Warning.vector else DordatroGlyphs.fileLine,
            null,
            Modifier.size(18.dp),
            tint = if (failed) colors.signalError else if (hovered.value) colors.gold else colors.contentFaint,
        )
        // Weight 1 lets the name column take the leftover width, pushing the fixed columns to the
        // right edge of every row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                name,
                color = colors.content,
                style = DordatroTheme.type.lead.copy(lineHeight = 20.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (note != null) Text(note, color = colors.contentSecondary, style = DordatroTheme.type.preview.copy(fontSize = 12.sp), maxLines = 1)
        }
        status?.invoke()
        // Fixed widths (52, 72, 84 dp) keep these columns aligned across rows whatever their text.
        Text(kind, Modifier.width(52.dp), color = colors.contentFaint, style = DordatroTheme.type.meta.copy(fontSize = 12.sp), maxLines = 1)
        // Tabular figures give every digit the same width, so right-aligned sizes line up.
        Text(size, Modifier.width(72.dp), color = colors.contentFaint, style = DordatroTheme.type.meta.copy(fontSize = 12.sp, fontFeatureSettings = "tnum"), textAlign = TextAlign.End, maxLines = 1)
        Text(whenText, Modifier.width(84.dp), color = colors.contentFaint, style = DordatroTheme.type.meta.copy(fontSize = 12.sp), textAlign = TextAlign.End, maxLines = 1)
    }
}
