package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dordatro.desktop.features.documents.failureMessage
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.InlineIcon
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes

/**
 * One folder row: folder mark, the folder's display name, its file count, and the trailing
 * action.
 */
@Composable
private fun FolderRow(
    folder: OnboardingFolder,
    trailing: @Composable () -> Unit,
) =
    ListRow {
        // Type badge column for alignment with file rows.
        Box(
            Modifier.width(DordatroSizes.onboardingTypeBadgeWidth).testTag("onboarding-folder-mark"),
            contentAlignment = Alignment.CenterStart,
        ) { InlineIcon(DordatroIcon.Folder) }
        // Weight 1f gives the text column all the width left after the mark and the trailing
        // action, so the action always sits at the row's end.
        Column(Modifier.weight(1f)) {
            // Limited to one line so a long folder name never wraps and pushes the file count
            // down.
            AppText(folder.displayName, maxLines = 1)
            AppText(
                Strings.onboardingFolderFiles(folder.fileCount),
                role = TextRole.Caption,
                tone = ContentTone.Secondary
            )
        }
        trailing()
    }

/**
 * One file row: type badge, the file's display name, the failure message when the file has a
 * failure code, and the trailing action.
 */
@Composable
private fun FileRow(
    file: OnboardingFile,
    trailing: @Composable () -> Unit,
) =
    ListRow {
        TypeBadge(file.typeLabel)
        Column(Modifier.weight(1f)) {
            AppText(file.displayName, maxLines = 1)
            // A null failure code adds no caption, so a file that has not failed shows only its
            // name.
            file.failureCode?.let { code ->
                AppText(
                    failureMessage(code, file.typeLabel),
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary
                )
            }
        }
        trailing()
    }
