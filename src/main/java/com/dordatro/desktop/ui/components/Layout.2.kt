package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.design.DordatroTheme
import kotlin.collections.emptyList

/**
 * Screen scaffold: a full-size surface with the [ToolbarBand] docked at the top and the content area
 * below it.
 *
 * A screen only supplies its [title], [actions] and [content]. Below the band the content area fills
 * the remaining size. When [inspector] is provided it is shown next to the main pane while
 * [inspectorVisible] is true. [scrollable] and [readingMeasure] are passed on to the content area.
 */
@Composable
fun ScreenScaffold(
    title: String, modifier: Modifier = Modifier, subtitle: String? = null,
    titleRole: TextRole? = TextRole.Title, actions: List<ToolbarAction> = emptyList(),
    inspector: (@Composable () -> Unit)? = null, inspectorVisible: Boolean = true,
    scrollable: Boolean = true, readingMeasure: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = DordatroTheme.colors
    Column(
        modifier
            .fillMaxSize()
            .background(colors.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The band keeps its default modifier.
        ToolbarBand(title = title, subtitle = subtitle, titleRole = titleRole, actions = actions)
        // BoxWithConstraints gives the content area the size it actually has to work with.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Without an inspector no container is built, so inspectorVisible has no effect and
            // the content takes the whole area below the band.
            if (inspector != null) {
                // The container gets scrollable = false; the screen's scrollable flag goes only to
                // the main pane's content.
                InspectorContainer(
                    modifier = Modifier.fillMaxSize(),
                    scrollable = false,
                    visible = inspectorVisible,
                    main = {
                        ScreenScaffoldBoxContent(readingMeasure, scrollable, content)
                    },
                    inspector = {
                        Box(Modifier.fillMaxSize().background(colors.contentBackground)) {
                            // The inspector pane is filled with contentBackground, not the surface
                            // color the column uses.
                            inspector()
                        }
                    },
                )
            } else {
                // Same call as the main pane above, so content gets the same readingMeasure and
                // scrollable handling with or without an inspector.
                ScreenScaffoldBoxContent(readingMeasure, scrollable, content)
            }
        }
    }
}
