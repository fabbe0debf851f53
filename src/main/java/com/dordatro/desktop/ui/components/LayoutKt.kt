package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import com.dordatro.desktop.ui.design.DordatroColors
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * Lays out the body with an optional inspector, docked beside it when wide enough, overlaid
 * otherwise.
 */
@Composable
internal fun BoxWithConstraintsScope.screenScaffoldBox(
    inspector: (@Composable () -> Unit)?,
    colors: DordatroColors,
    inspectorVisible: Boolean,
    readingMeasure: Boolean,
    content: @Composable BoxScope.() -> Unit,
    scrollable: Boolean,
) {
    // Too little room left beside the inspector: show it as an overlay on the right edge instead.
    val compactInspector = (maxWidth - DordatroSizes.inspectorDefault) < DordatroSizes.compactContentMin
    // A hidden inspector is treated as no inspector, so neither the docked nor the overlay branch
    // draws it.
    val resolvedInspector = if (inspectorVisible) inspector else null
    val contentSlot: @Composable () -> Unit = { screenScaffoldBodyContent(readingMeasure, content) }
    Row(Modifier.fillMaxSize()) {
        // Weight gives the body all width the docked divider and inspector leave over.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight(),
        ) {
            if (scrollable) {
                // verticalScroll measures the body with unbounded height, so content that tries to
                // fill the height gets no bound here.
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                ) {
                    contentSlot()
                }
            } else {
                contentSlot()
            }
        }
        if (resolvedInspector != null && !compactInspector) {
            VerticalDivider(color = colors.hairline)
            Box(
                Modifier
                    .width(DordatroSizes.inspectorDefault)
                    .fillMaxHeight()
                    .background(colors.surfaceRaised),
            ) {
                resolvedInspector()
            }
        }
    }
    // Drawn after the Row so it sits on top of the body, which keeps its full width underneath
    // instead of shrinking.
    if (resolvedInspector != null && compactInspector) {
        Box(
            Modifier
                .align(Alignment.CenterEnd)
                .width(DordatroSizes.inspectorDefault)
                .fillMaxHeight()
                .shadow(DordatroSpacing.sm)
                .background(colors.surfaceRaised),
        ) {
            resolvedInspector()
        }
    }
}
