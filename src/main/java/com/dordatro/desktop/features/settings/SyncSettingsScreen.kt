/*
 * Renders the Sync settings page from two UI state objects, one for the Sync mode and one for
 * devices and joining, and sends every user choice back as an action through the onAction and
 * onDevicesAction callbacks. The page always shows the status section. Below it, the sync mode
 * picks either the start card or the device list, and errors from both states are listed last. The
 * start card leads into a form, or into the approval words while a join waits. The form's primary
 * button goes to the settings handler for a first device and to the devices handler when joining.
 * The small public helpers hold the rules for which labels, buttons and notices appear, so tests
 * can check them without composition.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dordatro.desktop.core.domain.sync.SyncActivity
import com.dordatro.desktop.core.domain.sync.SyncErrorCode
import com.dordatro.desktop.core.domain.sync.SyncMode
import com.dordatro.desktop.core.sync.EnablePersonalSyncStep
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.CheckboxRow
import com.dordatro.desktop.ui.components.ContactUsButton
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.FormPage
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.RadioRow
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * The "Sync" settings screen (Settings → Sync). The screen is pure composition: every
 * mutation is an action on [onAction] or [onDevicesAction]. While Sync is off or enabling
 * the start card is shown; once it is on or paused, the device list is shown.
 */
@Composable
internal fun SyncSettingsScreen(
    state: SyncSettingsUiState,
    onAction: (SyncSettingsAction) -> Unit,
    devicesState: SyncDevicesUiState,
    onDevicesAction: (SyncDevicesAction) -> Unit,
    onOpenPlans: () -> Unit = {},
    onSignIn: () -> Unit = {},
) {
    // Sections are drawn top to bottom in this order: status, then the mode-specific block, then
    // the error captions.
    FormPage {
        StatusSection(
            state = state,
            onAction = onAction,
            onOpenPlans = onOpenPlans,
            onSignIn = onSignIn,
        )
        // The two mode sets do not overlap, so at most one of the start card and the device list
        // appears. ENABLING keeps the card visible so its busy label and enable step progress can
        // be shown.
        if (state.mode == SyncMode.LOCAL_ONLY || state.mode == SyncMode.ENABLING) {
            StartSyncCard(
                state = state,
                onAction = onAction,
                join = devicesState.join,
                onDevicesAction = onDevicesAction,
                onOpenPlans = onOpenPlans,
            )
        }
        if (state.mode == SyncMode.ENABLED || state.mode == SyncMode.PAUSED) {
            SyncDevicesSection(devicesState, onDevicesAction)
        }
        // The devices error and the settings error are independent and can both show at once, with
        // the devices error first.
        devicesState.error?.let { LiveText(it, role = TextRole.Caption, tone = ContentTone.Error) }
        state.error?.let { LiveText(it, role = TextRole.Caption, tone = ContentTone.Error) }
    }

    // The dialog sits outside FormPage and is not gated by mode, so it appears whenever startOver
    // is non-null.
    state.startOver?.let { startOver ->
        StartOverDialog(startOver, state, onAction)
    }
}

/**
 * The status block — summary, what moves, pending outbox, error detail and actions:
 * Sync Now, Repair and Pause while enabled, Resume while paused.
 */
@Composable
private fun StatusSection(
    state: SyncSettingsUiState,
    onAction: (SyncSettingsAction) -> Unit,
    onOpenPlans: () -> Unit,
    onSignIn: () -> Unit,
) {
    val summary = syncSummaryLabel(state)
    FormGroup("Status") {
        // Activity is checked before mode, so a NEEDS_ATTENTION state shows the error-toned title
        // even in LOCAL_ONLY. Only a healthy LOCAL_ONLY state gets the plain, untitled summary.
        if (state.activity == SyncActivity.NEEDS_ATTENTION) {
            LiveText(summary, tone = ContentTone.Error, role = TextRole.Title)
        } else if (state.mode == SyncMode.LOCAL_ONLY) {
            LiveText(summary)
        } else {
            LiveText(summary, role = TextRole.Title)
        }
        AppText(
            "Personal Sync moves your knowledge between your devices as end-to-end encrypted data. " +
                "It is separate from cloud AI providers, which only ever receive the excerpts you send in a chat.",
            tone = ContentTone.Secondary,
            role = TextRole.Caption,
        )
        // The outbox line is shown in every mode, including LOCAL_ONLY.
        LiveText(outboxLine(state))
        // A count of zero or less hides the oversized-documents notice.
        if (state.tooLargeDocuments > 0) {
            AppText(Strings.syncDocumentsTooLarge(state.tooLargeDocuments))
        }
        if (state.mode == SyncMode.PAUSED) {
            AppText(
                "Encrypted data already synced to your other devices and the cloud remains there.",
                tone = ContentTone.Secondary,
                role = TextRole.Caption,
            )
        }
        ErrorDetailLine(state)
        // A lapsed plan points at the plans; a sign-out pause offers the sign-in.
        if (planLapsed(state)) {
            AppButton("See Plans", onOpenPlans)
        }
        // planLapsed and pausedBySignOut differ only in the lastError they test, so at most one of
        // See Plans and Sign In appears.
        if (pausedBySignOut(state)) {
            AppButton("Sign In", onSignIn)
        }
        if (syncIsOffline(state)) {
            AppText(
                "Everything on this device stays available. Changes sync when you're back online.",
                tone = ContentTone.Secondary,
                role = TextRole.Caption,
            )
        }
        state.repairReport?.let { LiveText(it) }
        // ENABLED gets Sync Now, Repair and Pause. PAUSED gets only Resume. Other modes get no
        // action row.
        if (state.mode == SyncMode.ENABLED || state.mode == SyncMode.PAUSED) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                if (state.mode == SyncMode.ENABLED) {
                    AppButton("Sync Now", onClick = { onAction(SyncSettingsAction.SyncNowClicked) })
                    // While repairing, the label changes and the button is disabled, so a second
                    // RepairClicked cannot be sent during a running repair.
                    val repairLabel = if (state.repairing) "Repairing…" else "Repair"
                    // Disabled while a repair is already running.
                    AppButton(
                        repairLabel,
                        onClick = { onAction(SyncSettingsAction.RepairClicked) },
                        enabled = !state.repairing,
                    )
                    AppButton("Pause Sync", onClick = { onAction(SyncSettingsAction.PauseClicked) })
                } else {
                    AppButton("Resume Sync", onClick = { onAction(SyncSettingsAction.ResumeClicked) })
                }
            }
        }
    }
}

/**
 * Whether a plan-required refusal points at plan management: the user is signed in, the
 * plan is confirmed not to include Sync (`syncIncluded == null` while unknown offers
 * nothing), and plans are offered in this build.
 */
fun seePlansOffered(state: SyncSettingsUiState): Boolean =
    state.teamIdentity.signedIn && state.syncIncluded == false && state.plansOffered

/** Sync is enabled but needs attention because the account signed out. */
fun pausedBySignOut(state: SyncSettingsUiState): Boolean =
    state.mode == SyncMode.ENABLED &&
        state.activity == SyncActivity.NEEDS_ATTENTION &&
        state.lastError == SyncErrorCode.ACCOUNT_SIGNED_OUT

/** Sync is enabled but needs attention because the plan's entitlement is no longer active. */
fun planLapsed(state: SyncSettingsUiState): Boolean =
    state.mode == SyncMode.ENABLED &&
        state.activity == SyncActivity.NEEDS_ATTENTION &&
        state.lastError == SyncErrorCode.ENTITLEMENT_INACTIVE

/** The last error as one support-ready caption plus the contact affordance, shown only while failing. */
@Composable
private fun ErrorDetailLine(state: SyncSettingsUiState) {
    // WAITING_RETRY also counts as failing here, unlike in planLapsed and pausedBySignOut, so the
    // error caption and contact button also show between retries.
    val failing = state.activity == SyncActivity.NEEDS_ATTENTION ||
        state.activity == SyncActivity.WAITING_RETRY
    val error = state.lastError
    // Both an error code and a failing activity are needed. A stale lastError stays hidden once
    // activity returns to normal.
    if (error == null || !failing) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight with fill = false lets the caption wrap within the remaining width without being
        // stretched, which keeps the contact button on the same row.
        AppText(
            Strings.syncErrorText(error),
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The enum constant name of the error is passed as the support code, so renaming a
        // SyncErrorCode constant changes what support receives.
        ContactUsButton(place = "Sync", code = error.name)
    }
}

/** The outbox line: the pending count when anything is waiting, otherwise a calm "nothing waiting". */
fun outboxLine(state: SyncSettingsUiState): String {
    // Only a positive count produces the pending text. Zero or a negative value falls through to
    // the fixed message.
    val pending = state.pendingOutbox
    return when {
        pending > 0 -> Strings.syncOutboxPending(pending)
        state.mode == SyncMode.LOCAL_ONLY -> "Nothing is waiting to leave this computer."
        else -> "Nothing is waiting to leave this computer."
    }
}

/**
 * Shows the data and no-recovery warnings, then a sign-in or plan notice if one applies. After
 * that comes either the approval words for a waiting join or the start form.
 */
@Composable
private fun StartSyncCard(
    state: SyncSettingsUiState,
    onAction: (SyncSettingsAction) -> Unit,
    join: JoinUiState,
    onDevicesAction: (SyncDevicesAction) -> Unit,
    onOpenPlans: () -> Unit,
) {
    FormGroup("Turn On Sync") {
        AppText(
            "Brains, documents, and chat history will leave this device as end-to-end encrypted data. " +
                "Search indexes, AI keys, and app settings stay local.",
            tone = ContentTone.Secondary,
            role = TextRole.Caption,
        )
        AppText(
            "There is no password reset and no recovery. If you lose every synced device, your synced data cannot " +
                "be recovered by anyone, including us. Your Dordatro account alone cannot unlock it.",
            tone = ContentTone.Secondary,
            role = TextRole.Caption,
        )
        // Being signed out takes precedence over the plan check. When the user is signed in and
        // syncIncluded is true or null (unknown), no notice is shown.
        when {
            !state.teamIdentity.signedIn -> AppText(
                "Sign in to Dordatro in Settings › Plan & Billing to turn on Sync. Sync needs a paid plan.",
                role = TextRole.Caption,
            )
            // At this point the user is signed in and syncIncluded is false, so seePlansOffered
            // reduces to plansOffered. The support note shows only when plans are not offered in
            // this build.
            state.syncIncluded == false -> {
                LiveText("Sync is part of the Professional plan.")
                // Where no plans are offered, point at support instead.
                if (!seePlansOffered(state)) {
                    AppText("To change your plan, contact Dordatro support.", tone = ContentTone.Secondary, role = TextRole.Caption)
                }
            }
        }
        // A waiting join replaces the whole form, so no start or join button can be pressed again
        // while approval is pending.
        if (join.waiting) {
            LiveText(
                "Waiting for approval. On your other device, open Settings → Sync and compare these words:",
                role = TextRole.Caption,
            )
            SasWords(join.sasWords)
        } else {
            StartSyncForm(state, onAction, join, onDevicesAction, onOpenPlans)
        }
    }
}

/**
 * Collects the start choice, device name and recovery acknowledgement, then dispatches the start
 * button to one of two handlers depending on startAs.
 */
@Composable
private fun StartSyncForm(
    state: SyncSettingsUiState,
    onAction: (SyncSettingsAction) -> Unit,
    join: JoinUiState,
    onDevicesAction: (SyncDevicesAction) -> Unit,
    onOpenPlans: () -> Unit,
) {
            // The start choice is a radio group.
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
            ) {
                // Each radio only reports StartAsChanged. The selection shown always comes from
                // state.startAs, so it changes only after the state is updated.
                RadioRow(
                    label = "This is my first device",
                    selected = state.startAs == SyncStart.FIRST_DEVICE,
                    onSelect = { onAction(SyncSettingsAction.StartAsChanged(SyncStart.FIRST_DEVICE)) },
                    description = "Start syncing from this computer.",
                )
                RadioRow(
                    label = "I already use Sync on another device",
                    selected = state.startAs == SyncStart.ANOTHER_DEVICE,
                    onSelect = { onAction(SyncSettingsAction.StartAsChanged(SyncStart.ANOTHER_DEVICE)) },
                    description = "Join from that device: sign in with the same Dordatro account here, then approve this computer there.",
                )
            }

            // The device name shown here is also what the join action sends, and a blank name
            // keeps the start button disabled through startEnabled.
            DeviceNameLine(state, onAction)

            CheckboxRow(
                label = "I understand there is no recovery",
                checked = state.recoveryAcknowledged,
                onCheckedChange = { onAction(SyncSettingsAction.RecoveryAcknowledgedChanged(it)) },
            )

            // busy merges the first-device enable flow and the join flow. Either one switches the
            // label to the working text and disables the button.
            val busy = state.enabling || join.inProgress
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val startLabel = startButtonLabel(state.startAs, busy)
                // For example, with ANOTHER_DEVICE chosen, a name of "Laptop" and the
                // acknowledgement ticked, the click sends JoinClicked("Laptop", true) to
                // onDevicesAction rather than an action to onAction.
                AppButton(
                    text = startLabel,
                    onClick = {
                        when (state.startAs) {
                            SyncStart.FIRST_DEVICE -> onAction(SyncSettingsAction.EnableClicked)
                            SyncStart.ANOTHER_DEVICE -> onDevicesAction(
                                SyncDevicesAction.JoinClicked(state.deviceName, state.recoveryAcknowledged),
                            )
                        }
                    },
                    style = ButtonStyle.Primary,
                    enabled = startEnabled(state, busy),
                )
                // When seePlansOffered is true, syncIncluded is false, so startEnabled returns
                // false. The start button is then disabled and this upgrade button is the only
                // active path.
                if (seePlansOffered(state)) {
                    AppButton("Upgrade to Turn On", onClick = onOpenPlans, style = ButtonStyle.Primary)
                }
            }
            // A null enableStep hides the progress line. Otherwise the current step's label is
            // shown.
            state.enableStep?.let { step ->
                StatusLine(
                    kind = StatusKind.Progress,
                    text = enableStepLabel(step),
                )
            }
            // The join notice appears below the progress line and is independent of it.
            join.notice?.let { LiveText(it, role = TextRole.Caption) }
}

@Composable
private fun DeviceNameLine(
    state: SyncSettingsUiState,
    onAction: (SyncSettingsAction) -> Unit,
) {
    // In rename mode each keystroke sends DeviceNameChanged and the field always shows
    // state.deviceName. This composable has no confirm control, so leaving rename mode depends on
    // state changing elsewhere.
    if (state.renamingDevice) {
        AppTextField(
            value = state.deviceName,
            onValueChange = { onAction(SyncSettingsAction.DeviceNameChanged(it)) },
            modifier = Modifier.widthIn(max = DordatroSizes.dialogNarrow),
            label = "This device's name",
        )
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(Strings.syncDeviceNameLine(state.deviceName))
            AppButton(
                "Rename",
                onClick = { onAction(SyncSettingsAction.RenameDeviceClicked) },
                style = ButtonStyle.Quiet,
                accessibilityLabel = "Rename this computer",
            )
        }
    }
}

/**
 * busy wins over the chosen start. For example, busy = true with FIRST_DEVICE gives "Working…".
 * Any start other than FIRST_DEVICE gets the join label.
 */
fun startButtonLabel(
    startAs: SyncStart,
    busy: Boolean,
): String = when {
    busy -> "Working…"
    startAs == SyncStart.FIRST_DEVICE -> "Turn On Sync"
    else -> "Join from My Other Device"
}

/**
 * Whether the start button may act: the recovery risk is acknowledged, the user is signed
 * in, the device name is not blank, no flow is busy, and the plan is not known to exclude
 * Sync (`syncIncluded == null`, not yet known, does not block).
 */
fun startEnabled(state: SyncSettingsUiState, busy: Boolean): Boolean = state.recoveryAcknowledged &&
    state.teamIdentity.signedIn &&
    state.deviceName.isNotBlank() &&
    !busy &&
    state.syncIncluded != false

/**
 * The when is an expression with no else, so each new step constant must get a label here before
 * the code compiles.
 */
fun enableStepLabel(step: EnablePersonalSyncStep): String =
    when (step) {
        EnablePersonalSyncStep.REMOVING_OLD_DEVICES -> "Removing old devices…"
        EnablePersonalSyncStep.PREPARING -> "Preparing…"
        EnablePersonalSyncStep.ENROLLING -> "Enrolling this device…"
        EnablePersonalSyncStep.REGISTERING_KEYS -> "Registering encryption keys…"
        EnablePersonalSyncStep.BASELINE -> "Publishing the first encrypted baseline…"
    }
