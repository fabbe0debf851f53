package com.dordatro.desktop.review

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dordatro.desktop.features.ask.HiddenDetailsPanel
import com.dordatro.desktop.features.ask.HiddenGroup
import com.dordatro.desktop.features.ask.HiddenMarkerRow

/**
 * Composable content lambdas for the Hidden details preview.
 */
internal object HiddenPreviewMainSingletons {
    /** Renders the full expanded Hidden details panel. */
    val detailsPanel: @Composable () -> Unit = {
        HiddenDetailsPanel(HiddenPreview.details)
    }

    /** Renders the people-only Hidden details panel filter. */
    val detailsPanelPeople: @Composable () -> Unit = {
        HiddenDetailsPanel(HiddenPreview.details, initialFilter = HiddenGroup.PEOPLE)
    }

    /** Renders the numbers-only Hidden details panel filter. */
    val detailsPanelNumbers: @Composable () -> Unit = {
        HiddenDetailsPanel(HiddenPreview.details, initialFilter = HiddenGroup.NUMBERS)
    }

    /** Renders the collapsed Hidden marker row. */
    val markerRow: @Composable () -> Unit = {
        // The preview's expand callback does nothing; it is remembered so it stays the same instance.
        val expand = remember { {} }
        HiddenMarkerRow(total = 12, onClick = expand, modifier = Modifier.width(620.dp))
    }
}
