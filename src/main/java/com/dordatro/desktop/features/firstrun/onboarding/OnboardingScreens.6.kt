package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/** Caption line telling how many more files are not listed. */
@Composable
private fun MoreFilesLine(count: Int) {
    AppText(
        Strings.onboardingMoreFiles(count),
        Modifier.padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.sm),
        TextRole.Caption,
        ContentTone.Secondary,
    )
}

/** Folder row — trailing control supplied by the caller. */
@Composable
private fun FolderRow(folder: OnboardingFolder, trailing: @Composable () -> Unit) {
    ListRow {
        folderRowContent(folder, trailing)
    }
}

/** Row shell shared by the folder and file lists: a hover-highlighted horizontal strip. */
@Composable
private fun ListRow(content: @Composable RowScope.() -> Unit) {
    val colors = DordatroTheme.colors
    // Remembered so the same source survives recomposition; a fresh one each pass would drop the
    // hover state and the highlight would flicker off.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Clip comes before background so the highlight takes the pane shape. Hoverable and padding
    // come after it, so the padded margin still counts as the row and is tinted too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(DordatroShapes.pane)
            .background(if (hovered) colors.hover else Color.Transparent)
            .hoverable(interaction)
            .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * File row with a trailing control supplied by the caller, built on the same hover shell as folder
 * rows.
 */
@Composable
private fun FileRow(file: OnboardingFile, trailing: @Composable () -> Unit) {
    ListRow {
        fileRowContent(file, trailing)
    }
}
