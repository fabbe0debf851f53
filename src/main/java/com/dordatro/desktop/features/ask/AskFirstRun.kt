/*
 * Renders the Ask screen's gate and onboarding cards: a trial gate and a sign-in gate shown in
 * place of an answer the user can't get yet, a first-run coach about sources, and a strip offering
 * to add a folder. Each card is drawn purely from the state passed in and reports taps either as
 * AskAction values through onAction or through plain navigation callbacks. Both gate cards attach
 * one FocusRequester to their primary button and move focus there from a LaunchedEffect keyed on
 * the gate. gateBody and isRefusal turn a trial state into its body text and tone.
 */
package com.dordatro.desktop.features.ask

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.dordatro.desktop.core.billing.DeviceStanding
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppIconButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContactUsButton
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.InlineIcon
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.ui.components.ProgressRing
import com.dordatro.desktop.ui.components.SignInWaitingCard
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.TrialBadge
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * The trial gate card ([TrialGateUi]), shown with the shared [TrialBadge].
 */
@Composable
internal fun TrialGateCard(
    gate: TrialGateUi,
    onAction: (AskAction) -> Unit,
    /** Opens Settings; the fallback for [onOpenPlanBilling]. */
    onOpenSettings: () -> Unit,
    /** Where "Open Plan & Billing" lands. Defaults to [onOpenSettings]. */
    onOpenPlanBilling: (() -> Unit)? = onOpenSettings,
    /** The device's standing, so the no-place state can name it specifically. Null falls
     *  back to the generic directions. */
    deviceStanding: DeviceStanding? = null,
    /** The NeedsPlan primary — "Choose a Plan". Defaults to [onOpenPlanBilling]. */
    onChoosePlan: (() -> Unit)? = onOpenPlanBilling,
) {
    val colors = DordatroTheme.colors
    // Focus the primary action, except while signing in or while the trial is starting.
    val primaryFocus = remember { FocusRequester() }
    // Keyed on gate, so focus moves again on every state change, for example from SignInFailed
    // back to Offered. In SigningIn and Starting no button carries primaryFocus, and Compose
    // throws when an unattached FocusRequester is asked for focus, so those states are skipped.
    // runCatching absorbs any remaining failure rather than crashing composition.
    LaunchedEffect(gate) {
        if (gate !is TrialGateUi.Starting && gate != TrialGateUi.SigningIn) {
            runCatching { primaryFocus.requestFocus() }
        }
    }
    Row(
        Modifier.widthIn(max = DordatroSizes.contentMaxReading)
            .fillMaxWidth()
            .clip(DordatroShapes.card)
            .background(colors.surfaceCard)
            .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.card)
            .padding(DordatroSpacing.xl)
            .semantics { liveRegion = LiveRegionMode.Polite }, // state changes are announced
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.xl),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge sits at the start of the row, and the Column after it takes all the remaining
        // width through weight(1f).
        TrialBadge()
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm)) {
            AppText("Start your free trial to get this answer", role = TextRole.Title)
            // The title stays the same in every state, and only this body line changes. Its text
            // comes from gateBody, and isRefusal switches the tone to Warn for the four failure or
            // refusal states.
            AppText(
                gateBody(gate, deviceStanding),
                tone = if (gate.isRefusal()) ContentTone.Warn else ContentTone.Secondary,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cases are checked in order, and the else branch catches every state not named
                // above, which are Offered, SignInFailed and Offline, since gateBody lists no
                // others.
                when {
                    gate == TrialGateUi.SigningIn -> SignInWaitingCard(
                        onReopen = { onAction(AskAction.ReopenSignIn) },
                        onCancel = { onAction(AskAction.CancelSignIn) },
                    )
                    // No primary button is shown while the trial starts, so the focus effect above
                    // skips this state. The message comes from the Starting instance itself.
                    gate is TrialGateUi.Starting -> {
                        ProgressRing()
                        LiveText(gate.message, tone = ContentTone.Secondary, role = TextRole.Caption)
                    }
                    // The device has no place on the account: point at Plan & Billing,
                    // with a retry.
                    gate == TrialGateUi.DeviceHasNoPlace -> {
                        // A caller can pass null explicitly instead of taking the default, so the
                        // button falls back to onOpenSettings and never ends up with no handler.
                        AppButton(
                            "Open Plan & Billing",
                            onOpenPlanBilling ?: onOpenSettings,
                            style = ButtonStyle.Primary,
                            modifier = Modifier.focusRequester(primaryFocus),
                        )
                        // Retrying uses the same StartTrialClicked action as starting the trial,
                        // so the handler decides again which gate state follows.
                        AppButton(
                            "Try Again",
                            { onAction(AskAction.StartTrialClicked) },
                            style = ButtonStyle.Quiet,
                        )
                    }
                    // The trial was already used and there is no plan: offer the plans
                    // instead of another trial, plus a dismissal.
                    gate == TrialGateUi.NeedsPlan -> {
                        // The fallback chain runs from the most specific handler to the least.
                        // Example: a caller that passes onOpenPlanBilling = null and leaves
                        // onChoosePlan at its default gets null there too, because that default is
                        // the value of onOpenPlanBilling, so the chain ends at onOpenSettings.
                        AppButton(
                            "Choose a Plan",
                            onChoosePlan ?: onOpenPlanBilling ?: onOpenSettings,
                            style = ButtonStyle.Primary,
                            modifier = Modifier.focusRequester(primaryFocus),
                        )
                        AppButton("Not Now", { onAction(AskAction.TrialGateDismissed) }, style = ButtonStyle.Quiet)
                    }
                    else -> {
                        // Offered gives "Start Free Trial", while SignInFailed and Offline both
                        // give "Try Again". All three dispatch StartTrialClicked.
                        AppButton(
                            if (gate == TrialGateUi.Offered) "Start Free Trial" else "Try Again",
                            { onAction(AskAction.StartTrialClicked) },
                            style = ButtonStyle.Primary,
                            modifier = Modifier.focusRequester(primaryFocus),
                        )
                        AppText(
                            "One sign-in in your browser, then the answer appears here.",
                            tone = ContentTone.Secondary, role = TextRole.Caption,
                        )
                        AppButton("Not Now", { onAction(AskAction.TrialGateDismissed) }, style = ButtonStyle.Quiet)
                        // Both failure states can be reported from here.
                        if (gate == TrialGateUi.SignInFailed) {
                            ContactUsButton(place = "Sign In", code = "SIGN_IN_FAILED")
                        } else if (gate == TrialGateUi.Offline) {
                            ContactUsButton(place = "Ask", code = "OFFLINE")
                        }
                    }
                }
            }
        }
    }
}

/**
 * The signed-out gate ([SignInGateUi]): one sign-in action plus a dismissal.
 */
@Composable
internal fun SignInGateCard(
    gate: SignInGateUi,
    onAction: (AskAction) -> Unit,
) {
    // Same layout and focus pattern as TrialGateCard, but vertical and without a badge. Only
    // SigningIn lacks a focus target, so only that state skips the request.
    val colors = DordatroTheme.colors
    val primaryFocus = remember { FocusRequester() }
    LaunchedEffect(gate) {
        if (gate != SignInGateUi.SigningIn) runCatching { primaryFocus.requestFocus() }
    }
    Column(
        Modifier.widthIn(max = DordatroSizes.contentMaxReading)
            .fillMaxWidth()
            .clip(DordatroShapes.card)
            .background(colors.surfaceCard)
            .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.card)
            .padding(DordatroSpacing.xl)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        AppText("Sign in to get this answer", role = TextRole.Title)
        // failed drives the body text, its Warn tone, the primary label and the contact button
        // together, so those four always agree.
        val failed = gate == SignInGateUi.SignInFailed
        // This text matches gateBody's SignInFailed line, so both gates word a failed sign-in the
        // same way.
        AppText(
            if (failed) "Sign-in didn't finish. Try again when you're ready."
            else "You're signed out of Dordatro. Sign in to keep asking. Your question is kept.",
            tone = if (failed) ContentTone.Warn else ContentTone.Secondary,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While signing in, the waiting card replaces every button, including the dismissal.
            if (gate == SignInGateUi.SigningIn) {
                SignInWaitingCard(
                    onReopen = { onAction(AskAction.ReopenSignIn) },
                    onCancel = { onAction(AskAction.CancelSignIn) },
                )
            } else {
                // A retry after failure sends the same SignInClicked action as the first sign-in.
                AppButton(
                    if (failed) "Try Again" else "Sign In",
                    { onAction(AskAction.SignInClicked) },
                    style = ButtonStyle.Primary,
                    modifier = Modifier.focusRequester(primaryFocus),
                )
                AppButton("Not Now", { onAction(AskAction.SignInGateDismissed) }, style = ButtonStyle.Quiet)
                if (failed) ContactUsButton(place = "Sign In", code = "SIGN_IN_FAILED")
            }
        }
    }
}

/** True for the states whose body is shown as a warning. */
private fun TrialGateUi.isRefusal(): Boolean =
    this == TrialGateUi.SignInFailed || this == TrialGateUi.Offline ||
        this == TrialGateUi.NeedsPlan || this == TrialGateUi.DeviceHasNoPlace

/**
 * The when has no else branch, so adding a TrialGateUi state fails to compile until it gets a body
 * here. Offered, SigningIn and Starting share the reassuring line, and the other states explain
 * why no answer was given.
 */
private fun gateBody(gate: TrialGateUi, standing: DeviceStanding?): String =
    when (gate) {
        TrialGateUi.Offered, TrialGateUi.SigningIn, is TrialGateUi.Starting ->
            "No card needed. Nothing is charged. Your question is kept."
        TrialGateUi.SignInFailed -> "Sign-in didn't finish. Try again when you're ready."
        TrialGateUi.Offline -> "Dordatro couldn't reach its server. Check your connection and try again."
        // Names the Settings path in words because this text only states where plans live. The
        // Choose a Plan button does the navigating.
        TrialGateUi.NeedsPlan ->
            "Your free trial has already been used. Choose a plan in Settings › Plan & Billing to keep asking."
        // Prefer the reminder for the device's standing; without one, fall back to the
        // generic directions.
        TrialGateUi.DeviceHasNoPlace ->
            standing?.let { Strings.deviceStandingReminder(it) }
                ?: "This device does not have a place on your Dordatro account right now, so AI is off here. Open Plan & Billing to see why and to use this device instead."
    }

/**
 * The shield line shows only for a protected cloud ask whose answer doesn't already
 * show the details.
 */
internal fun showsShieldLine(protectedCloud: Boolean, answerShowsDetails: Boolean): Boolean =
    protectedCloud && !answerShowsDetails

/**
 * First-run guidance:
 *  - [FirstRunCoach.PointAtCitation] asks the user to click a source.
 *  - [FirstRunCoach.Explained] explains the source, offers [onGoToBrains] to add more
 *    documents and a dismissal.
 * The privacy shield line sits above, shown only when [showsShieldLine] allows it.
 */
@Composable
internal fun FirstRunCoachCard(
    coach: FirstRunCoach,
    state: AskUiState,
    answerShowsDetails: Boolean,
    onAction: (AskAction) -> Unit,
    onGoToBrains: () -> Unit,
) {
    // Unlike the gate cards, this column has no card background; only the inner parts are styled.
    val colors = DordatroTheme.colors
    Column(
        Modifier.widthIn(max = DordatroSizes.contentMaxReading).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        // The shield pill is independent of which coach step is showing, so it can appear above
        // either step.
        if (showsShieldLine(state.protectedCloud, answerShowsDetails)) {
            Row(
                Modifier.clip(DordatroShapes.pill).background(colors.surfaceCard)
                    .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.pill)
                    .padding(horizontal = DordatroSpacing.md, vertical = DordatroSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                InlineIcon(DordatroIcon.Ok, tone = ContentTone.Ok)
                AppText("Personal details are hidden before sending.", role = TextRole.Caption)
            }
        }
        when (coach) {
            // A dark pill with OnInk text. LiveText announces the prompt, since it appears without
            // any user action.
            FirstRunCoach.PointAtCitation -> Box(
                Modifier.clip(DordatroShapes.pill).background(colors.ink)
                    .padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.sm),
            ) {
                LiveText(
                    "Click a source above to see where the answer came from",
                    tone = ContentTone.OnInk,
                )
            }
            // Shown after the user has opened a source. The wording depends on firstRunSample,
            // which the shown code treats as meaning the answer came from the sample rather than
            // the user's files.
            FirstRunCoach.Explained -> {
                LiveText("That's where this answer came from.", tone = ContentTone.Ink, role = TextRole.Reading)
                Column(
                    Modifier.fillMaxWidth().clip(DordatroShapes.card).background(colors.inkWash)
                        .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.card)
                        .padding(DordatroSpacing.lg),
                    verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                ) {
                    AppText("Every answer shows its source.", role = TextRole.Title)
                    // The same flag picks this line and the button label below, so the two always
                    // agree.
                    AppText(
                        if (state.firstRunSample) "Now try it with your own documents."
                        else "Add more whenever you like.",
                        tone = ContentTone.Secondary,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Navigation goes straight through onGoToBrains rather than an AskAction,
                        // while Got it goes through onAction as CoachDismissed.
                        AppButton(
                            if (state.firstRunSample) "Add My Own Documents" else "Add More Files",
                            onGoToBrains,
                        )
                        AppButton("Got it", { onAction(AskAction.CoachDismissed) }, style = ButtonStyle.Quiet)
                    }
                }
            }
        }
    }
}

/**
 * A quiet strip offering to add a folder, with a dismiss button.
 */
@Composable
internal fun GrowPromptStrip(
    onAddFolder: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DordatroTheme.colors
    // A border with no background, so the strip stays lighter than the gate cards it may appear
    // alongside.
    Row(
        Modifier.widthIn(max = DordatroSizes.contentMaxReading).fillMaxWidth().clip(DordatroShapes.card)
            .border(DordatroSizes.hairline, colors.hairline, DordatroShapes.card)
            .padding(horizontal = DordatroSpacing.lg, vertical = DordatroSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        InlineIcon(DordatroIcon.Add, tone = ContentTone.Secondary)
        // weight(1f) lets the text take the free width and pushes the two buttons to the end of
        // the row.
        AppText("Dordatro works best across your real work.", modifier = Modifier.weight(1f))
        AppButton("Add Folder", onAddFolder)
        AppIconButton(DordatroIcon.Close, "Dismiss", onDismiss)
    }
}
