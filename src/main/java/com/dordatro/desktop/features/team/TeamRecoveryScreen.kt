/*
 * Renders the Team Recovery screen as a stateless Compose view: every shown value comes from
 * TeamRecoveryUiState, and every click or edit is sent back as a TeamRecoveryAction through
 * onAction. TeamRecoveryScreen stacks four parts in one scrolling column: the Recovery Authority
 * controls, the package import and export controls, the one-time exported code, and then the
 * status and error messages. Text fields are controlled, so typed text only appears once the
 * action handler writes it back into state. Nearly every input is disabled while state.busy is
 * true, so an operation cannot be started again from here while one is running.
 */
package com.dordatro.desktop.features.team

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.CheckboxRow
import com.dordatro.desktop.ui.components.CodeLine
import com.dordatro.desktop.ui.components.ConsequenceNote
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FieldKind
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.ScreenScaffold
import com.dordatro.desktop.ui.components.SectionHeader
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.StepTrail
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
fun TeamRecoveryScreen(state: TeamRecoveryUiState, onAction: (TeamRecoveryAction) -> Unit) {
    ScreenScaffold("Team Recovery", scrollable = true) {
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
            AppText(
                "Verify or import an encrypted organization recovery package, or export a fresh package for the existing key.",
            )
            ConsequenceNote(
                "If every recovery package and every Recovery Authority device is lost, nobody, including Dordatro, can restore Team recovery.",
            )
            // When authorityOperationsAvailable is false, the whole authority section is left out
            // of the layout rather than shown disabled.
            if (state.authorityOperationsAvailable) RecoveryAuthorityControls(state, onAction)
            RecoveryPackageControls(state, onAction)
            RecoveryExportCode(state, onAction)
            // Messages are placed last, so they sit below all the controls.
            RecoveryMessages(state)
        }
    }
}

/**
 * The five authority buttons send actions with no payload, so the target principal reaches the
 * handler only through the TargetPrincipalChanged updates stored in state.targetPrincipalId.
 */
@Composable
private fun RecoveryAuthorityControls(
    state: TeamRecoveryUiState,
    onAction: (TeamRecoveryAction) -> Unit,
) {
    FormGroup("Recovery Authority operations") {
        AppText(
            "Grant the explicit authority, distribute the existing recovery capability to its approved devices, or install this device's assigned wrap.",
        )
        AuthorityHolders(state)
        // This field is controlled: it shows state.targetPrincipalId, so each keystroke reaches
        // the field only after TargetPrincipalChanged has updated state.
        AppTextField(
            state.targetPrincipalId,
            { onAction(TeamRecoveryAction.TargetPrincipalChanged(it)) },
            label = "Target Team Principal ID",
            enabled = !state.busy,
        )
        // Top alignment keeps the buttons lined up along their top edges if one button's label
        // wraps to a taller height.
        Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm), verticalAlignment = Alignment.Top) {
            AppButton("Check Assignment", { onAction(TeamRecoveryAction.CheckAssignment) }, enabled = !state.busy)
            AppButton(
                "Grant Recovery Authority",
                { onAction(TeamRecoveryAction.GrantAssignment) },
                style = ButtonStyle.Primary,
                enabled = !state.busy,
            )
            AppButton("Revoke Recovery Authority", { onAction(TeamRecoveryAction.RevokeAssignment) }, enabled = !state.busy)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm), verticalAlignment = Alignment.Top) {
            AppButton(
                "Distribute Approved Device Wraps",
                { onAction(TeamRecoveryAction.DistributeDeviceWraps) },
                style = ButtonStyle.Primary,
                enabled = !state.busy,
            )
            AppButton("Install This Device's Wrap", { onAction(TeamRecoveryAction.InstallDeviceWrap) }, enabled = !state.busy)
        }
    }
}

/**
 * Shows the principal this device is signed in as and the last assignment
 * answer for the one principal that was checked; holders cannot be listed.
 */
@Composable
private fun AuthorityHolders(state: TeamRecoveryUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
        AppText("Who holds recovery authority", role = TextRole.Title)
        AppText("This device is signed in as", role = TextRole.Caption, tone = ContentTone.Secondary)
        val me = state.currentPrincipalId
        if (me == null) {
            AppText("Loading the current Team Principal…", role = TextRole.Caption, tone = ContentTone.Secondary)
        } else {
            CodeLine(me)
        }
        // targetAssigned works as a tri-state value: null means no check answer is held, true
        // means the checked principal holds the authority, and false means it does not.
        val checked = state.targetAssigned
        if (checked == null) {
            AppText(
                "Nobody has been checked yet. Dordatro cannot list every holder, so enter a Team Principal " +
                    "ID below and press Check Assignment to see whether that person holds the authority.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        } else {
            AppText("The Team Principal you checked", role = TextRole.Caption, tone = ContentTone.Secondary)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
                // The ID is trimmed before it is shown. weight(1f, fill = false) lets a long ID
                // shrink within the row instead of pushing the badge out, without stretching a
                // short ID.
                CodeLine(state.targetPrincipalId.trim(), modifier = Modifier.weight(1f, fill = false))
                StatusBadge(
                    if (checked) "Holds recovery authority" else "No recovery authority",
                    if (checked) BadgeTone.Positive else BadgeTone.Neutral,
                )
            }
        }
    }
}

@Composable
private fun RecoveryPackageControls(
    state: TeamRecoveryUiState,
    onAction: (TeamRecoveryAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
        AppText("Import or export a recovery package", role = TextRole.Title)
        // The trail's steps are rebuilt from the current state on every recomposition.
        StepTrail(recoveryImportTrail(state))
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppButton("Select Encrypted Package", { onAction(TeamRecoveryAction.SelectPackage) }, enabled = !state.busy)
            // Only a flag is shown for the selection, never the package's path or contents.
            if (state.packageSelected) AppText("Encrypted package selected")
        }
        // FieldKind.Secret is used for the recovery code because it unlocks the encrypted package.
        AppTextField(
            state.recoveryCode,
            { onAction(TeamRecoveryAction.RecoveryCodeChanged(it)) },
            label = "Recovery code",
            kind = FieldKind.Secret,
            enabled = !state.busy,
        )
        // The checkbox only reports its value through DisclosureChanged. The buttons below depend
        // on busy alone, not on this flag.
        CheckboxRow(
            "Designated recovery administrators can recover encryption keys for normal Team Brains.",
            checked = state.disclosureAccepted,
            onCheckedChange = { onAction(TeamRecoveryAction.DisclosureChanged(it)) },
            enabled = !state.busy,
        )
        AppText(
            "Export makes a new encrypted package and a new code for the same recovery key. Use it when a " +
                "package was lost. It does not cancel earlier packages: any older package with its code still " +
                "works. If you think the key itself was exposed, that needs a key rotation, which is a " +
                "separate Team-wide operation.",
            role = TextRole.Caption,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // All three actions depend only on busy here. No selected package or typed code is
            // required before they are sent.
            AppButton("Verify Package", { onAction(TeamRecoveryAction.Verify) }, enabled = !state.busy)
            AppButton("Import to Secure Storage", { onAction(TeamRecoveryAction.Import) }, style = ButtonStyle.Primary, enabled = !state.busy)
            AppButton("Export Existing Recovery Key", { onAction(TeamRecoveryAction.Export) }, enabled = !state.busy)
        }
    }
}

@Composable
private fun RecoveryExportCode(
    state: TeamRecoveryUiState,
    onAction: (TeamRecoveryAction) -> Unit,
) {
    // The section exists only while exportedRecoveryCode is non-null. Sending DismissExportCode is
    // the only way this screen offers to remove it.
    state.exportedRecoveryCode?.let { code ->
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
            SectionHeader("New Recovery Code")
            CodeLine(code)
            AppText(
                "Write this code down and store it separately. Dordatro does not copy it to the clipboard.",
                role = TextRole.Caption,
            )
            // This button has no enabled argument, so unlike the other controls it stays clickable
            // while busy is true.
            AppButton("I recorded the code, hide it", { onAction(TeamRecoveryAction.DismissExportCode) })
        }
    }
}

@Composable
private fun RecoveryMessages(state: TeamRecoveryUiState) {
    // Status and error are independent, so both can show at once. Only the error is announced
    // assertively.
    state.status?.let { LiveText(it) }
    state.error?.let { LiveText(it, tone = ContentTone.Error, assertive = true) }
}
