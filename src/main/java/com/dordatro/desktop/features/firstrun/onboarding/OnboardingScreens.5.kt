package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.Arrive
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.fileDropTarget
import com.dordatro.desktop.ui.components.raisedCard
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

@Composable
private fun FileList(state: OnboardingUiState, onAction: (OnboardingAction) -> Unit) {
    val colors = DordatroTheme.colors
    val scroll = rememberScrollState()
    val cards = Modifier
        .fillMaxWidth()
        .raisedCard(colors, DordatroShapes.drop, DordatroSizes.cornerDrop)
        .fileDropTarget(
            onDrop = { onAction(OnboardingAction.DropFiles(it)) },
            onHoverChange = { },
        )
        .heightIn(max = DordatroSizes.onboardingReadyListMaxHeight)
        .verticalScroll(scroll)
        .padding(DordatroSpacing.sm)

    Column(
        modifier = cards,
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xxs),
    ) {
        state.folders.forEachIndexed { index, folder ->
            Arrive(key = folder.path, delayMillis = staggerFor(index)) {
                FolderLine(folder = folder, onAction = onAction)
            }
        }
        val loose = state.looseFiles
        loose.forEachIndexed { index, file ->
            Arrive(key = file.path, delayMillis = staggerFor(state.folders.size + index)) {
                FileLine(file = file, onAction = onAction)
            }
        }
        // Files counted in the total but not shown in any listed row
        val more = state.total - state.folders.sumOf { it.fileCount } - loose.size
        // Zero or negative means the rows already cover the total; total 50, folders of 10 and 15,
        // and 5 loose files gives 20.
        if (more > 0) {
            MoreFilesLine(count = more)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            AppButton(
                text = "+ Add a Folder",
                onClick = { onAction(OnboardingAction.ChooseFolder) },
                style = ButtonStyle.Quiet,
            )
            AppButton(
                text = "+ Add More",
                onClick = { onAction(OnboardingAction.ChooseFiles) },
                style = ButtonStyle.Quiet,
            )
        }
    }
}

/**
 * Caps the index at 12, so rows appear 90 ms apart and none waits over 1080 ms; index 3 waits 270
 * ms, index 20 waits 1080 ms.
 */
private fun staggerFor(index: Int): Int = (index.coerceAtMost(12)) * 90
