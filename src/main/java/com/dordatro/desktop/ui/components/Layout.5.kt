package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

// Lays out an optional titled section rule above a padded, bordered card
// that wraps the supplied content.
@Composable
fun FormGroup(
    title: String?,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    contentSpacing: Dp = DordatroSpacing.lg,
    content: @Composable () -> Unit,
) {
    val colors = DordatroTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With a null title, trailing is never shown, even if supplied.
        if (title != null) {
            SectionRule(title, trailing = trailing)
            Spacer(Modifier.height(DordatroSpacing.lg))
        }
        // Order matters: clip precedes background so the fill follows the pane shape, border comes
        // after so it draws over the fill, and padding comes last so content sits inside the
        // border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(DordatroShapes.pane)
                .background(colors.surfaceCard)
                .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pane)
                .padding(DordatroSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(contentSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // contentSpacing goes only between direct children emitted here, so a single child
            // gets no gap.
            content()
        }
    }
}
