package com.dordatro.desktop.features.firstrun.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DocumentStackMark
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.fileDropTarget
import com.dordatro.desktop.ui.components.handCursor
import com.dordatro.desktop.ui.components.rememberDropHover
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Onboarding card that sends dropped files, card clicks and button picks to onAction as onboarding
 * actions.
 */
@Composable
private fun DropArea(onAction: (OnboardingAction) -> Unit) {
    val c = DordatroTheme.colors
    val dragOver = rememberDropHover()
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    // Drag-over from the file drop target and mouse hover share one highlight, so both give the
    // same frame, fill and mark.
    val active = dragOver.value || hovered
    // Hairline ink frame and wash fill while hovered or dragged over.
    val dropShape = DordatroShapes.drop
    // Order matters: clip precedes background so the fill follows the drop shape, and padding
    // comes last so hover, drop and click cover the whole card, padding included.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = DordatroSizes.onboardingDropMinHeight)
            .clip(dropShape)
            .background(if (active) c.inkWash else c.surfaceRaised)
            .border(DordatroSizes.hairline, if (active) c.ink else Color.Transparent, dropShape)
            .hoverable(interactions)
            .fileDropTarget(onDrop = { files -> onFilesDropped(onAction, files) }, onDragOver = { over -> dragOver.value = over })
            .handCursor()
            // The whole card opens the folder picker too.
            .clickable(role = Role.Button) { onAction(OnboardingAction.ChooseFolder) }
            .semantics { describeSemantics(this) }
            .padding(DordatroSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Receives the same flag, so the mark changes with the frame.
        DocumentStackMark(active = active)
        AppText("Drop a folder or files here", role = TextRole.Title)
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText("or", role = TextRole.Caption, tone = ContentTone.Secondary)
            // A click on either button goes to that button, not the card, so each fires its own
            // action once.
            AppButton(
                label = "Choose a Folder",
                onClick = { onAction(OnboardingAction.ChooseFolder) },
                style = ButtonStyle.Primary,
            )
            // This is the only way here to pick single files; the card and the primary button both
            // open the folder picker.
            AppButton(
                label = "Choose Files",
                onClick = { onAction(OnboardingAction.ChooseFiles) },
            )
        }
        // Supported file kinds, separated by middle dots.
        AppText(
            text = Strings.ONBOARDING_FILE_KINDS.joinToString(" · "),
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
    }
}
