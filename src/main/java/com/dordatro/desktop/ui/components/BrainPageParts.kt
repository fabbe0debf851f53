package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroTheme

private const val BREATH_MIN = 0.72f
private const val BREATH_MILLIS = 1800

/** A rounded, gold-bordered tile showing [icon] in the centre. */
@Composable
fun BrainTile(icon: ImageVector, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    val shape = RoundedCornerShape(9.dp)
    // Clip comes before background so the fill takes the rounded corners. The border reuses the
    // same shape so its outline follows the clipped edge.
    Box(
        modifier =
            modifier
                .size(46.dp)
                .clip(shape)
                .background(colors.surfaceCard)
                .border(1.dp, colors.goldLine, shape),
        contentAlignment = Alignment.Center,
    ) {
        // With a null description, screen readers skip the icon.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.gold)
    }
}

/** A row of page tabs; the tab at [selected] is shown as on. */
@Composable
fun PageTabs(
    tabs: List<PageTab>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.padding(top = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A selected value outside the list's indices leaves every tab off. Clicking only reports
        // the tab's index, so the caller must pass the new value back as selected.
        tabs.forEachIndexed { index, tab ->
            PageTabItem(tab = tab, on = index == selected, onClick = { onSelect(index) })
        }
    }
}
