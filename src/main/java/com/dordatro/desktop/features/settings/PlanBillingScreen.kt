/*
 * Renders the Plan & Billing settings page from one PlanBillingUiState and reports each user
 * choice as a PlanBillingAction through a single onAction callback. No function here changes that
 * state. PlanBillingScreen shows the account section, and only while signed in adds the current
 * plan, the devices, the plan offers and the checkout status, followed by an error line and the
 * device-claim dialog. choosePlanShown is the single rule for the offer panel: it decides both
 * whether the panel is composed and whether the scroll-into-view effect fires, and upgradeOffered
 * builds on it. The helpers at the end turn minor-unit amounts and Instants into text for the
 * default locale and the system time zone.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.dordatro.desktop.core.billing.AccountDevice
import com.dordatro.desktop.core.billing.AccountDeviceState
import com.dordatro.desktop.core.billing.PlanInterval
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.BadgeTone
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.CheckboxRow
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.EmphasisText
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.FormPage
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.ListRow
import com.dordatro.desktop.ui.components.RadioRow
import com.dordatro.desktop.ui.components.SignInWaitingCard
import com.dordatro.desktop.ui.components.StatusBadge
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.contactUsAction
import com.dordatro.desktop.ui.design.DordatroSpacing

import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale

/**
 * Settings, Plan & Billing.
 *
 * Shows the Dordatro account and, once signed in, the current plan, this
 * account's devices, the plan offers and the progress of a checkout.
 */
@Composable
internal fun PlanBillingScreen(
    state: PlanBillingUiState,
    onAction: (PlanBillingAction) -> Unit,
) {
    // The requester is remembered so it keeps the same instance across recompositions. The effect
    // below and the modifier on the offer panel must share that instance for bringIntoView to
    // reach the panel.
    val plans = remember { BringIntoViewRequester() }
    // The same rule decides whether the plan panel shows and whether it
    // is brought into view.
    val plansShown = choosePlanShown(state)
    // Keyed on both values, so the effect restarts when either one changes. If showPlans turns
    // true while there are no offers, nothing happens at first. When offers later arrive and
    // plansShown turns true, the effect restarts and then scrolls.
    LaunchedEffect(state.showPlans, plansShown) {
        // Both must hold, because scrolling to a panel that is not composed would have no target.
        // If the state keeps showPlans true and plansShown does not change, the keys stay the same
        // and the effect does not run again.
        if (state.showPlans && plansShown) {
            // Wait one frame so the panel is laid out before it is
            // brought into view.
            withFrameNanos { }
            plans.bringIntoView()
            // Sent only after the scroll finishes. Whoever owns the state can then lower
            // showPlans.
            onAction(PlanBillingAction.PlansShown)
        }
    }

    // Sections appear in a fixed order: account first, then the signed-in sections, then any error
    // line at the bottom.
    FormPage {
        AccountSection(state, onAction)
        if (state.account is AccountUi.SignedIn) {
            // Upgrade only sends ShowPlans. The scroll happens in the effect above once the state
            // reports showPlans.
            CurrentPlanSection(state, onAction) { onAction(PlanBillingAction.ShowPlans) }
            // The Hidden case is filtered out here, so DevicesSection never draws an empty Devices
            // group.
            if (state.devices !is DevicesUi.Hidden) DevicesSection(state, onAction)
            if (plansShown) {
                ChoosePlanSection(
                    state = state,
                    onAction = onAction,
                    // The anchor belongs to the panel that is on screen.
                    modifier = Modifier.bringIntoViewRequester(plans),
                )
            }
            // The checkout status line always follows the offer panel, even when the panel is not
            // shown. PurchaseUi.Idle renders nothing.
            PurchaseSection(state.purchase, onAction)
        }
        // The error line shows whether or not the account is signed in, because sign-in failures
        // have to appear on the signed-out page too.
        state.error?.let {
            // SIGN_IN_FAILED is reported from the "Sign In" place and every other error from "Plan
            // & Billing". The error's enum name is passed as the second argument to
            // contactUsAction.
            val place = if (it == PlanBillingError.SIGN_IN_FAILED) {
                "Sign In"
            } else {
                "Plan & Billing"
            }
            StatusLine(
                kind = StatusKind.Error,
                text = errorText(it),
                secondaryActionLabel = "Contact Us",
                onSecondaryAction = contactUsAction(place, it.name),
            )
        }
    }

    // Composed outside FormPage, so the dialog depends only on state.claim being non-null and not
    // on sign-in state.
    state.claim?.let { ClaimDialog(it, onAction) }
}

/** Whether the Choose a Plan panel shows: no active plan and at least
 *  one offer. */
internal fun choosePlanShown(state: PlanBillingUiState): Boolean =
    state.plan !is CurrentPlanUi.Active && state.offers.isNotEmpty()

/** Upgrade is offered during a trial, and only when the plan panel it
 *  leads to can show. */
internal fun upgradeOffered(state: PlanBillingUiState): Boolean =
    state.plan is CurrentPlanUi.Trial && choosePlanShown(state)

/**
 * This account's devices, under Current Plan.
 */
@Composable
private fun DevicesSection(
    state: PlanBillingUiState,
    onAction: (PlanBillingAction) -> Unit,
) {
    // Inside the group, the device list or its loading and failure line comes first, then any
    // notice.
    FormGroup("Devices") {
        when (val devices = state.devices) {
            // This branch keeps the when exhaustive. The only caller already skips Hidden.
            DevicesUi.Hidden -> Unit
            DevicesUi.Loading -> StatusLine(
                kind = StatusKind.Progress,
                text = "Checking this account's devices…",
            )
            // Check Again sends RefreshDevices. That is the same action the All Sync prompt sends,
            // not the plan-wide Refresh.
            DevicesUi.Unavailable -> StatusLine(
                kind = StatusKind.Warn,
                text = "Dordatro could not read this account's devices. Check your connection and try again.",
                actionLabel = "Check Again",
                onAction = { onAction(PlanBillingAction.RefreshDevices) },
            )
            is DevicesUi.Loaded -> {
                val view = devices.view
                // Once the prompt has been dismissed, the count and the device rows still show,
                // just without the prompt above them.
                if (!state.devicePromptDismissed) DevicePromptBlock(state, onAction)
                AppText(
                    text = Strings.devicesCount(view.used, view.limit),
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                )
                // Rows keep the order of view.devices. Only the device marked isSelf gets the " ·
                // This device" suffix.
                view.devices.forEach { device ->
                    ListRow(
                        title = if (device.isSelf) "${device.displayName} · This device" else device.displayName,
                        subtitle = deviceSubtitle(device),
                    )
                }
            }
        }
        // The notice depends only on deviceNotice, so it also shows under the loading and failure
        // lines. MOVED uses the Ok tone and every other notice uses Warn.
        state.deviceNotice?.let {
            StatusLine(
                kind = if (it == DeviceNotice.MOVED) StatusKind.Ok else StatusKind.Warn,
                text = noticeText(it, state),
            )
        }
    }
}

/**
 * The prompt above the device list, telling what this device can do
 * with the account and offering the next step.
 */
@Composable
private fun DevicePromptBlock(
    state: PlanBillingUiState,
    onAction: (PlanBillingAction) -> Unit,
) {
    // The function takes the whole state, so it re-reads the loaded view and draws nothing if the
    // devices are not Loaded.
    val view = (state.devices as? DevicesUi.Loaded)?.view ?: return
    // This limit sentence is computed once and used as a prefix only by the InUse and NeedsPlan
    // prompts.
    val limit = Strings.devicesLimitSentence(
        limit = view.limit,
        hasActivePlan = state.plan is CurrentPlanUi.Active,
        hasTrial = state.plan is CurrentPlanUi.Trial,
    )
    when (val prompt = state.devicePrompt) {
        // None draws nothing, leaving just the count and the rows.
        DevicePrompt.None -> Unit
        DevicePrompt.FreePlace -> {
            LiveText("Your plan has a free place for this device.")
            AppButton("Use This Device", { onAction(PlanBillingAction.UseThisDevice) }, style = ButtonStyle.Primary)
        }
        is DevicePrompt.InUse -> {
            PromptTitle("This account is in use on another device.")
            // The device is named only when exactly one device can be replaced. With zero or with
            // two or more, singleOrNull gives null and the generic text is used. For example, two
            // replaceable devices lead to the "devices below" sentence.
            val replaceable = prompt.replaceable.singleOrNull()
            LiveText(
                "$limit " + if (replaceable != null) {
                    Strings.devicesInUseOn(
                        name = replaceable.displayName,
                        platform = Strings.devicePlatform(replaceable.platform),
                        registeredAt = formatDate(replaceable.registeredAt),
                    )
                } else {
                    "Your account is in use on the devices below. If you continue, AI stops working on the one you choose. Brains and files on it are not deleted."
                },
            )
            AppText(
                text = "This covers Dordatro AI, your own key and the on-device model.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
            // Not Now sends NotNow. Nothing here hides the prompt; that depends on the state that
            // comes back.
            PromptButtons("Use This Device Instead", onAction)
        }
        DevicePrompt.AllSync -> AllSyncBlock(onAction)
        is DevicePrompt.Moved -> {
            // When prompt.at is null, the time is passed as null and the title is built without a
            // time.
            PromptTitle(
                Strings.devicesMovedTitle(
                    prompt.toName,
                    prompt.at?.let { formatDateTime(it) },
                ),
            )
            LiveText("AI is off on this device. Your Brains and files are still here.")
            AppText("This covers Dordatro AI, your own key and the on-device model.", role = TextRole.Caption, tone = ContentTone.Secondary)
            // Checked in this order: a permitted move offers the button; with no replaceable
            // device the user is sent to the Sync steps; otherwise only the plan hint shows, with
            // no button.
            if (prompt.canMove) {
                AppButton("Use This Device Instead", { onAction(PlanBillingAction.UseThisDevice) }, style = ButtonStyle.Primary)
            } else if (prompt.replaceable.isEmpty()) {
                AllSyncBlock(onAction)
            } else {
                LiveText("Choose a plan or start your free trial to use this device instead.")
            }
        }
        DevicePrompt.Removed -> {
            PromptTitle("This device was removed from your account.")
            LiveText("AI cannot be used on it. If this is a mistake, contact Dordatro support.")
        }
        DevicePrompt.OtherAccount -> {
            LiveText("This device is registered to another Dordatro account. Sign in with that account to use it here; nothing on this device was changed.")
        }
        is DevicePrompt.MoveLimit -> {
            PromptTitle("This account is in use on another device.")
            LiveText(
                Strings.devicesMoveLimit(
                    count = prompt.count,
                    windowDays = prompt.windowDays,
                    availableAt = formatDate(prompt.nextAllowedAt),
                ),
            )
        }
        DevicePrompt.NeedsPlan -> {
            PromptTitle("This account is in use on another device.")
            // The same limit prefix as InUse, but with no buttons, because a plan or trial has to
            // come first.
            LiveText("$limit Choose a plan or start your free trial to use this device instead.")
        }
    }
}

/** A prompt title, shown with emphasis and announced as a heading. */
@Composable
private fun PromptTitle(text: String) {
    // The heading semantics mark each prompt title as a heading for screen readers, separate from
    // the plain lines below it.
    EmphasisText(text, text, modifier = Modifier.semantics { heading() })
}

/**
 * Used by the AllSync prompt and by a Moved prompt that has no replaceable devices. Check Again
 * re-reads the device list with RefreshDevices.
 */
@Composable
private fun AllSyncBlock(onAction: (PlanBillingAction) -> Unit) {
    PromptTitle("All your devices have Sync on.")
    LiveText("To free a place, open Dordatro on one of them, go to Settings › Sync, and remove the device you no longer use. Then choose Check Again.")
    AppButton("Check Again", { onAction(PlanBillingAction.RefreshDevices) })
}

/**
 * Only the primary label varies. Whatever label is passed, that button always sends UseThisDevice.
 */
@Composable
private fun PromptButtons(primary: String, onAction: (PlanBillingAction) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        AppButton(primary, { onAction(PlanBillingAction.UseThisDevice) }, style = ButtonStyle.Primary)
        AppButton("Not Now", { onAction(PlanBillingAction.NotNow) }, style = ButtonStyle.Quiet)
    }
}

/**
 * The claim dialog: this device's name, the ownership attestation, and
 * — only when several devices are replaceable — the choice of which one
 * to replace.
 */
@Composable
private fun ClaimDialog(
    state: ClaimDialogUi,
    onAction: (PlanBillingAction) -> Unit,
) {
    // A non-empty target list means the claim replaces another device. That changes the title and
    // the confirm label, and it adds the lost-or-stolen checkbox.
    val replacing = state.targets.isNotEmpty()
    // Confirm is enabled only by state.canConfirm, which the state computes. Cancel is disabled
    // while inProgress, but the dismiss callback is not.
    AppDialog(
        title = if (replacing) "Use this device instead?" else "Use This Device",
        onDismiss = { onAction(PlanBillingAction.CancelUseThisDevice) },
        confirm = DialogAction(
            label = if (replacing) "Use This Device Instead" else "Use This Device",
            enabled = state.canConfirm,
            onClick = { onAction(PlanBillingAction.ConfirmUseThisDevice) },
        ),
        dismiss = DialogAction(
            label = "Cancel",
            enabled = !state.inProgress,
            onClick = { onAction(PlanBillingAction.CancelUseThisDevice) },
        ),
    ) {
        // The radio list shows only when there is a real choice. With a single target, no list is
        // drawn.
        if (state.targets.size > 1) {
            AppText("Choose the device to replace.")
            Column(
                modifier = Modifier.selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
            ) {
                // The selected radio is the target whose deviceId equals selectedId. If no id
                // matches, none is selected.
                state.targets.forEach { target ->
                    RadioRow(
                        label = target.displayName,
                        selected = target.deviceId == state.selectedId,
                        onSelect = {
                            onAction(PlanBillingAction.SelectDeviceToReplace(target.deviceId))
                        },
                        description = deviceSubtitle(target),
                    )
                }
            }
        }
        // The confirm sentence follows the selected target, so it also shows for a single target
        // whose id is selectedId. When there is no match, no sentence is shown.
        state.targets.firstOrNull { it.deviceId == state.selectedId }?.let { target ->
            AppText(Strings.devicesConfirmBody(target.displayName))
        }
        // Each keystroke is sent as SetThisDeviceName. The shown value comes back through
        // state.deviceName, not from local memory.
        AppTextField(
            value = state.deviceName,
            onValueChange = { onAction(PlanBillingAction.SetThisDeviceName(it)) },
            label = "Name of this device",
            hint = "Shown on your other devices, so you can tell them apart.",
            enabled = !state.inProgress,
        )
        // Only a claim that replaces another device asks about loss or theft.
        if (replacing) {
            CheckboxRow(
                label = "That device is lost or stolen. Do not let it take the account back.",
                checked = state.lostOrStolen,
                onCheckedChange = { onAction(PlanBillingAction.SetLostOrStolen(it)) },
                enabled = !state.inProgress,
            )
        }
    }
}

/**
 * What a device row says beneath its name: its platform and registered
 * date, plus why it cannot be replaced when that applies.
 */
private fun deviceSubtitle(device: AccountDevice): String {
    // The platform and the registered date always form the start of the subtitle.
    val base = Strings.deviceRowDetail(
        platform = Strings.devicePlatform(device.platform),
        registeredAt = formatDate(device.registeredAt),
    )
    // The when covers every AccountDeviceState. Only AI_ONLY gives null, and the elvis operator
    // then returns the base text alone.
    val syncNote = when (device.state) {
        AccountDeviceState.SYNCING -> "Sync on · cannot be replaced here"
        AccountDeviceState.JOINING_SYNC -> "Joining Sync · cannot be replaced"
        AccountDeviceState.UNKNOWN -> "Cannot be replaced"
        AccountDeviceState.AI_ONLY -> null
    } ?: return base
    // The note is joined with " · ". A SYNCING device, for example, reads as base text · "Sync on
    // · cannot be replaced here".
    return "$base · $syncNote"
}

private fun noticeText(notice: DeviceNotice, state: PlanBillingUiState): String = when (notice) {
    DeviceNotice.MOVED -> "This device now uses your account. AI works here again."
    DeviceNotice.NOT_REPLACEABLE -> "That device can no longer be replaced. The list was updated."
    DeviceNotice.NO_FREE_PLACE -> "Another device took the free place first. The list was updated."
    // The dated sentence is used only if the devices are Loaded, have move data and have a next
    // allowed date. If any of those is missing, the undated sentence below is used.
    DeviceNotice.MOVE_LIMIT -> {
        (state.devices as? DevicesUi.Loaded)?.view?.moves?.let { moves ->
            val availableAt = moves.nextAllowedAt
            if (availableAt != null) {
                Strings.devicesMoveLimit(
                    count = moves.usedInWindow,
                    windowDays = moves.windowDays,
                    availableAt = formatDate(availableAt),
                )
            } else {
                null
            }
        } ?: "You have moved your account as often as your plan allows for now."
    }
    DeviceNotice.REMOVED -> "This device was removed from your account."
    DeviceNotice.OTHER_ACCOUNT -> "This device is registered to another Dordatro account. " +
        "Sign in with that account to use it here; nothing on this device was changed."
    DeviceNotice.NEEDS_PLAN -> "Choose a plan or start your free trial to use this device instead."
    DeviceNotice.SIGN_IN_AGAIN -> "Your sign-in has ended. Sign in again to continue."
    DeviceNotice.NETWORK -> "Dordatro could not be reached. Check your connection and try again."
    DeviceNotice.GENERIC -> "Something went wrong. Try again."
}

/**
 * Renders the status line and the one control that fits the account state, plus the signed-out
 * note.
 */
@Composable
private fun AccountSection(state: PlanBillingUiState, onAction: (PlanBillingAction) -> Unit) {
    FormGroup("Dordatro Account") {
        // SignedIn names the account when signedInAs is known and otherwise uses a generic
        // sentence.
        val accountText = when (state.account) {
            AccountUi.NotConfigured -> "Dordatro sign-in is not configured in this build."
            AccountUi.SignedOut -> "Sign in to Dordatro to choose a plan or restore one you bought. Your Brains and chats stay on this device either way."
            AccountUi.SigningIn -> "Signing in…"
            AccountUi.SignedIn -> state.signedInAs?.let { Strings.planAccountSignedInAs(it) }
                ?: "Signed in to your Dordatro account."
        }
        StatedLine(accountText, accountBadge(state.account), accountTone(state.account))
        // NotConfigured falls through every branch, so it gets the status line but no button.
        if (state.account is AccountUi.SignedOut) {
            AppButton("Sign In", { onAction(PlanBillingAction.SignIn) }, style = ButtonStyle.Primary)
        } else if (state.account is AccountUi.SignedIn) {
            AppButton("Sign Out", { onAction(PlanBillingAction.SignOut) })
        } else if (state.account == AccountUi.SigningIn) {
            // While signing in, the card lets the user reopen the sign-in flow or cancel it.
            SignInWaitingCard(
                onReopen = { onAction(PlanBillingAction.ReopenSignIn) },
                onCancel = { onAction(PlanBillingAction.CancelSignIn) },
            )
        }
        // The signed-out note depends on state.notice alone, not on the current account state.
        if (state.notice == PlanBillingNotice.SIGNED_OUT) {
            LiveText(
                "Signed out. Nothing on this device was deleted, and Team content is locked until you sign in again.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
    }
}

/**
 * Shows the plan status with a badge, the trial offer, Upgrade, trial progress, the time of the
 * last check, and Refresh.
 */
@Composable
private fun CurrentPlanSection(
    state: PlanBillingUiState,
    onAction: (PlanBillingAction) -> Unit,
    onUpgrade: () -> Unit,
) {
    FormGroup("Current Plan") {
        // planText is null only for Unknown and Loading. The when below draws a progress line for
        // exactly those two, so each !! there meets a non-null value.
        val planText: String? = when (val plan = state.plan) {
            CurrentPlanUi.Unknown, CurrentPlanUi.Loading -> null
            CurrentPlanUi.None -> "No plan yet."
            is CurrentPlanUi.Trial -> Strings.planTrialUntil(formatDateTime(plan.endsAt))
            CurrentPlanUi.TrialEnded -> "Your free trial has ended. Choose a plan to continue."
            CurrentPlanUi.Inactive -> "Your plan is not active."
            is CurrentPlanUi.Active -> Strings.planActiveThrough(
                tier = Strings.planTierName(plan.tier),
                yearly = plan.interval == PlanInterval.YEAR,
                paidThrough = formatDate(plan.paidThrough),
            )
        }
        // Every plan state except Unknown and Loading gets a badge. Trial and TrialEnded share the
        // Attention tone.
        when (state.plan) {
            CurrentPlanUi.Unknown, CurrentPlanUi.Loading -> StatusLine(
                kind = StatusKind.Progress,
                text = "Checking your plan…",
            )
            CurrentPlanUi.None -> StatedLine(planText!!, "No plan", BadgeTone.Neutral)
            is CurrentPlanUi.Trial -> StatedLine(planText!!, "Trial", BadgeTone.Attention)
            CurrentPlanUi.TrialEnded -> StatedLine(planText!!, "Trial ended", BadgeTone.Attention)
            CurrentPlanUi.Inactive -> StatedLine(planText!!, "Not active", BadgeTone.Negative)
            is CurrentPlanUi.Active -> StatedLine(planText!!, "Active", BadgeTone.Positive)
        }
        // The eligibility rule, shown before the button can be pressed.
        if (state.trialOffered && state.plan is CurrentPlanUi.None) {
            // Shown only when the trial is offered and there is no plan. canStartTrial separately
            // decides whether the button can be pressed.
            AppText(
                text = "Try Dordatro free for 7 days on 1 device: $1 of included AI, " +
                    "plus your own key and the on-device model. No card needed and nothing " +
                    "is charged. Sync needs the Professional plan.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
            AppButton(
                "Start Free Trial",
                { onAction(PlanBillingAction.StartTrial) },
                style = ButtonStyle.Primary,
                enabled = state.canStartTrial,
            )
        }
        // Upgrade shows only during a trial while the offer panel is composed. The panel is
        // therefore already on the page, and the button only leads to it.
        if (upgradeOffered(state)) {
            AppButton("Upgrade", onUpgrade, style = ButtonStyle.Primary)
        }
        // Independent of the plan state, so it can show next to a stale badge until the plan
        // updates.
        if (state.trialStarting) {
            StatusLine(
                kind = StatusKind.Progress,
                text = "Starting your trial…",
            )
        }
        // Shown only when the state carries the time of the last plan check.
        state.planAsOf?.let { asOf ->
            AppText(
                text = Strings.planStatusAsOf(formatDateTime(asOf)),
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }
        // Refresh sends the plan-wide action, not RefreshDevices.
        AppButton("Refresh", { onAction(PlanBillingAction.Refresh) }, style = ButtonStyle.Quiet)
    }
}

@Composable
private fun ChoosePlanSection(
    state: PlanBillingUiState,
    onAction: (PlanBillingAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller passes the bring-into-view modifier here, so the group itself is the scroll
    // target.
    FormGroup("Choose a Plan", modifier = modifier) {
        AppText(
            text = "Checkout opens in your browser. Your plan belongs to this Dordatro account. " +
                "Personal works on 1 device, Professional on up to 3.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )

        // One radio row per offer; the button below buys the selected one.
        state.offers.forEach { offer ->
            val yearly = offer.interval == PlanInterval.YEAR
            // Selection compares offer.code with selectedPlanCode. A code that matches no offer
            // leaves every row unselected.
            RadioRow(
                label = Strings.planOfferLabel(tier = offer.tier, yearly = yearly),
                selected = offer.code == state.selectedPlanCode,
                onSelect = { onAction(PlanBillingAction.SelectPlan(offer.code)) },
                description = Strings.planOfferDetail(
                    Strings.planOfferPrice(
                        price = formatMoney(offer.amountMinor, offer.currency),
                        yearly = yearly,
                        monthlyEquivalent = formatMoney(
                            offer.monthlyEquivalentMinor,
                            offer.currency,
                        ),
                    ),
                    Strings.planOfferIncludedUsage(
                        NumberFormat.getIntegerInstance().format(offer.includedCreditsPerMonth),
                    ),
                    Strings.planOfferDevices(offer.tier),
                ),
            )
        }
        // Buy acts on the selected code held in the state. canBuy decides whether it can be
        // pressed.
        AppButton(
            "Continue to Checkout",
            { onAction(PlanBillingAction.Buy) },
            style = ButtonStyle.Primary,
            enabled = state.canBuy,
        )
    }
}

@Composable
private fun PurchaseSection(purchase: PurchaseUi, onAction: (PlanBillingAction) -> Unit) {
    // Each PurchaseUi maps to at most one line. Only Waiting and NotConfirmed offer Check Again,
    // and the Contact Us reasons are the fixed strings shown.
    when (purchase) {
        PurchaseUi.Idle -> Unit
        PurchaseUi.Opening -> StatusLine(
            kind = StatusKind.Progress,
            text = "Opening checkout in your browser…",
        )
        is PurchaseUi.Waiting -> StatusLine(
            kind = StatusKind.Progress,
            text = "Waiting for payment confirmation. Finish checkout in your browser; this updates automatically.",
            actionLabel = "Check Again",
            onAction = { onAction(PlanBillingAction.CheckAgain) },
        )
        is PurchaseUi.NotConfirmed -> StatusLine(
            kind = StatusKind.Warn,
            text = "No payment confirmation yet. If checkout did not finish, choose Continue to Checkout to open it again.",
            actionLabel = "Check Again",
            onAction = { onAction(PlanBillingAction.CheckAgain) },
            secondaryActionLabel = "Contact Us",
            onSecondaryAction = contactUsAction("Checkout", "NOT_CONFIRMED"),
        )
        is PurchaseUi.Failed -> StatusLine(
            kind = StatusKind.Warn,
            text = "Your payment did not go through, so no plan was activated. Choose Continue to Checkout to try again.",
            secondaryActionLabel = "Contact Us",
            onSecondaryAction = contactUsAction("Checkout", "FAILED"),
        )
        PurchaseUi.Confirmed -> StatusLine(
            kind = StatusKind.Ok,
            text = "Payment confirmed. Your plan is active.",
        )
        PurchaseUi.Closed -> StatusLine(
            kind = StatusKind.Warn,
            text = "That checkout did not complete. No plan was activated.",
            secondaryActionLabel = "Contact Us",
            onSecondaryAction = contactUsAction("Checkout", "CLOSED"),
        )
    }
}

@Composable
private fun StatedLine(text: String, badge: String, tone: BadgeTone) {
    // The badge comes first in the row, and the text is centred on it vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusBadge(text = badge, tone = tone)
        LiveText(text)
    }
}

/**
 * Gives each account state its badge label. The when has no else, so a new state will not compile
 * until it is added here.
 */
private fun accountBadge(account: AccountUi): String = when (account) {
    AccountUi.NotConfigured -> "Unavailable"
    AccountUi.SignedOut -> "Signed out"
    AccountUi.SigningIn -> "Signing in"
    AccountUi.SignedIn -> "Signed in"
}

/**
 * Only SignedIn gets the Positive tone. The three other states share Neutral.
 */
private fun accountTone(account: AccountUi): BadgeTone = when (account) {
    AccountUi.SignedIn -> BadgeTone.Positive
    AccountUi.SignedOut, AccountUi.SigningIn, AccountUi.NotConfigured -> BadgeTone.Neutral
}

/**
 * Maps each error to one sentence. NETWORK and SIGN_IN_AGAIN use the same wording as the matching
 * device notices.
 */
private fun errorText(error: PlanBillingError): String = when (error) {
    PlanBillingError.NETWORK -> "Dordatro could not be reached. Check your connection and try again."
    PlanBillingError.SIGN_IN_AGAIN -> "Your sign-in has ended. Sign in again to continue."
    PlanBillingError.SIGN_IN_FAILED -> "Sign-in did not complete."
    PlanBillingError.DEVICE_CONFLICT -> "This device is registered to another Dordatro account. " +
        "Sign in with that account to use it here; nothing on this device was changed."
    PlanBillingError.DEVICE_LIMIT -> "Your account has reached its device limit."
    PlanBillingError.PURCHASE_PENDING -> "Another purchase is already in progress for your account. Finish it or wait for it to expire."
    PlanBillingError.ALREADY_SUBSCRIBED -> "Your account already has an active plan."
    PlanBillingError.PLAN_UNAVAILABLE -> "That plan is not available right now."
    PlanBillingError.TRIAL_UNAVAILABLE -> "Free trials are not available right now. Try again later."
    PlanBillingError.TRIAL_NOT_ELIGIBLE -> "This account has already used its free trial or has a plan."
    PlanBillingError.GENERIC -> "Something went wrong. Try again."
}

/**
 * Formats `amountMinor` (minor currency units) as money for
 * [currencyCode] in [locale]. The fraction-digit count comes from the
 * currency itself, so zero-decimal and three-decimal currencies are not
 * forced into two; an unknown currency code falls back to two.
 */
fun formatMoney(amountMinor: Long, currencyCode: String, locale: Locale = Locale.getDefault()): String {
    // An unknown code makes getInstance throw. runCatching turns that into null, and the format
    // then keeps its own currency.
    val currency = runCatching { Currency.getInstance(currencyCode) }.getOrNull()
    val format = NumberFormat.getCurrencyInstance(locale)
    if (currency != null) {
        format.currency = currency
    }
    // A currency that has no fraction digits gives a negative count, which is raised to zero. For
    // example, USD gives 2 and JPY gives 0.
    val scale = currency?.defaultFractionDigits?.coerceAtLeast(0) ?: 2
    // This moves the decimal point by scale places. For example, 1999 with scale 2 becomes 19.99.
    val amountMajor = BigDecimal.valueOf(amountMinor, scale)
    // Whole amounts drop the fraction digits; others keep the
    // currency's full count.
    format.minimumFractionDigits = if (amountMajor.stripTrailingZeros().scale() <= 0) 0 else scale
    format.maximumFractionDigits = scale
    return format.format(amountMajor)
}

/**
 * A medium date in the default locale and the system time zone. The formatter is rebuilt on each
 * call.
 */
private fun formatDate(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withZone(ZoneId.systemDefault())
        .format(instant)

/**
 * A medium date with a short time, using the same locale and zone rules as formatDate.
 */
private fun formatDateTime(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(instant)
