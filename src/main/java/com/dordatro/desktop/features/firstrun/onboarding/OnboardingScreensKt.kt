/*
 * Composables for the getting-ready onboarding step, built only from shared UI components and the
 * values passed in, with no state of their own. The header puts a ReadyRing of ready out of total
 * beside a column holding the title and a line that readyLine derives from the state. The gate
 * caption comes from gateLine in the same way. Each file row wraps FileRow in PulseOnce, keyed on
 * whether the file's status is Ready.
 */
package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.PulseOnce
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

// Getting-ready screen content: the gate caption shown in the frame's row slot.
@Composable
internal fun RowScope.GettingReadyGate(state: OnboardingUiState) {
    AppText(gateLine(state), role = TextRole.Caption, tone = ContentTone.Secondary)
}

// Getting-ready header: progress ring beside the announced title and the ready line.
@Composable
internal fun GettingReadyHeader(ready: Int, total: Int, title: String, state: OnboardingUiState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReadyRing(ready, total)
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
            // The heading() semantics flag marks the title as a heading for accessibility
            // services, which the plain AppText line below lacks.
            LiveText(
                title,
                Modifier.semantics { heading() },
                role = TextRole.Display,
            )
            AppText(readyLine(state), role = TextRole.Reading, tone = ContentTone.Secondary)
        }
    }
}

// One file row; it pulses once when the file becomes ready.
@Composable
internal fun GettingReadyFileRow(file: OnboardingFile) {
    // The pulse condition is recomputed from file.status on every recomposition.
    PulseOnce(file.status == OnboardingFileStatus.Ready) {
        FileRow(file) {
            // StatusText is passed as FileRow's content lambda, so it shows the status the file
            // has now.
            StatusText(file.status)
        }
    }
}
