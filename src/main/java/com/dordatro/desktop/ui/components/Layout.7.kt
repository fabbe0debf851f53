package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Lays out a fixed header row, a hairline, then the body below them.
 */
@Composable
fun ScreenScaffold(
    header: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    body: @Composable ColumnScope.() -> Unit,
) = androidx.compose.foundation.layout.Column(
    modifier = modifier.fillMaxSize().background(DordatroTheme.colors.surface),
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(DordatroTheme.colors.surface)
            .padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = header,
    )
    HorizontalDivider(color = DordatroTheme.colors.hairline)
    var col: @Composable ColumnScope.() -> Unit = body
    // weight(1f) gives the body all height left under the header and hairline, so a tall body
    // cannot push the header off screen. The body does not scroll, so long content must bring its
    // own scrolling.
    androidx.compose.foundation.layout.Column(
        modifier = Modifier.fillMaxWidth().weight(1f),
        content = col,
    )
}

@Composable
fun PaneFrame(
    list: @Composable ColumnScope.() -> Unit,
    detail: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.Top,
    ) {
        // Background comes before verticalScroll, so it fills the fixed pane. Padding comes after,
        // so it scrolls along with the list items. The list scrolls on its own, apart from the
        // detail pane.
        Column(
            modifier = Modifier
                .width(DordatroSizes.settingsPaneListWidth)
                .fillMaxHeight()
                .background(DordatroTheme.colors.surfaceRaised)
                .verticalScroll(rememberScrollState())
                .padding(DordatroSpacing.sm),
            content = list,
        )
        VerticalDivider(color = DordatroTheme.colors.hairline)
        // weight(1f) gives the detail pane all width left after the fixed list and the divider.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .background(DordatroTheme.colors.surface),
        ) {
            detail()
        }
    }
}
