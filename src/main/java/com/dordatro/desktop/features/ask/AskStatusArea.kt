package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.core.ai.agent.IneligibilityReason
import com.dordatro.desktop.core.ai.dordatro.UsageWarning
import com.dordatro.desktop.core.ai.eligibility.RouteDenial
import com.dordatro.desktop.core.reporting.UsageEvent
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContactRequest
import com.dordatro.desktop.ui.components.ErrorCard
import com.dordatro.desktop.ui.components.MessageBlock
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * These are the ineligibility reasons the user can resolve in AI Settings. Other reasons get no
 * settings action.
 */
private val OWN_KEY_REASONS = setOf(
    IneligibilityReason.NOT_ATTESTED,
    IneligibilityReason.ATTESTATION_EXPIRED,
    IneligibilityReason.ATTESTATION_STALE,
)

private const val SLOW_HINT_MILLIS = 10_000L

/**
 * The status area above the composer: gate cards, the no-documents
 * notice, the partial draft a failed turn leaves visible, and the operation error.
 */
@Composable
fun StatusArea(
    state: AskUiState,
    onAction: (AskAction) -> Unit,
    onOpenSettings: () -> Unit,
    onGoToBrains: () -> Unit,
    /** Opens Plan & Billing. Distinct from [onOpenSettings] so no caller
     *  silently collapses the two routes. */
    onOpenPlanBilling: () -> Unit = onOpenSettings,
    /** Opens the upgrade path for the limit-stop card's "Upgrade".
     *  Defaults to the plan route so no caller silently dead-ends. */
    onUpgrade: () -> Unit = onOpenPlanBilling,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
    ) {
        // The gate cards come first, so access problems sit above run and failure notices.
        state.trialGate?.let { gate ->
            TrialGateCard(gate, onAction, onOpenSettings, onOpenPlanBilling, state.deviceStanding, onUpgrade)
        }
        state.signInGate?.let { gate -> SignInGateCard(gate, onAction) }

        // This guidance appears only in the AgentModelIneligible provider state.
        val ineligible = state.providerState as? AskProviderState.AgentModelIneligible
        if (ineligible != null) AgentModelGuidance(ineligible, onOpenSettings)

        val scopeDocumentCount = state.scopeDocumentCount
        // An unknown count (null) shows nothing. An empty scope is noted only once a conversation
        // exists.
        if (scopeDocumentCount == 0 && state.hasConversation) {
            StatusLine(
                kind = StatusKind.Info,
                text = "This scope holds no documents, so an answer would have nothing to cite.",
                actionLabel = "Add documents",
                onAction = onGoToBrains,
            )
        }
        state.activity?.let { activity -> RunNotices(activity, state.isRunning) }

        state.localNotReady?.let { ready ->
            StatusLine(
                kind = StatusKind.Info,
                text = ready.status,
                actionLabel = "Open Settings",
                onAction = onOpenSettings,
            )
        }

        when (val execution = state.executionState) {
            is AskExecutionState.Failed -> {
                // The partial answer the failed turn left, shown above
                // the error card.
                state.currentAssistantDraft
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { draft ->
                        PartialDraft(
                            if (state.showInlineCitations) draft else AnswerRendering.withoutMarkers(draft),
                        )
                    }
                val upgrades = state.limitUpgradeFor(execution.error) != null
                val engineRemediation = failureActions(
                    failed = execution,
                    personalWorkspace = state.personalWorkspace,
                    onAction = onAction,
                    onOpenSettings = onOpenSettings,
                    onOpenPlanBilling = onOpenPlanBilling,
                )
                // On a limit stop the upgrade leads the actions.
                val actions = if (upgrades) {
                    // The click is reported before navigating, so it is counted even if the
                    // upgrade route leaves this screen.
                    val upgrade: () -> Unit = { onAction(AskAction.LimitUpgradeClicked); onUpgrade() }
                    // With the upgrade first, at most one engine remediation action remains on the
                    // card.
                    listOf("Upgrade" to upgrade) + engineRemediation
                } else {
                    engineRemediation
                }
                // When fewer than two actions apply, getOrNull leaves that slot's label and
                // handler null.
                ErrorCard(
                    text = failureText(execution.error, state),
                    actionLabel = actions.getOrNull(0)?.first,
                    onAction = actions.getOrNull(0)?.second,
                    secondaryActionLabel = actions.getOrNull(1)?.first,
                    onSecondaryAction = actions.getOrNull(1)?.second,
                    // A limit stop's upgrade is styled as a button; other
                    // failures keep the quiet style for ordinary recovery.
                    actionStyle = if (upgrades) ButtonStyle.Primary else ButtonStyle.Quiet,
                    // A failure with a contact code opens the contact dialog
                    // with that code prefilled.
                    contact = execution.error.askContact(),
                )
                // The failed turn's timing stays visible.
                state.failedTiming?.let { AnswerTimerLine(timing = it) }
            }
            is AskExecutionState.Cancelled -> {
                // With no run activity on screen the stop gets its own line
                // and a Retry.
                if (state.activity == null) {
                    // When run activity is on screen, the cancelled state adds no line of its own.
                    StatusLine(
                        kind = StatusKind.Info,
                        text = "Generation stopped.",
                        actionLabel = "Retry",
                        onAction = { onAction(AskAction.RetryClicked) },
                    )
                }
            }
            AskExecutionState.Idle -> {
                // A run elsewhere in the workspace announces itself in words.
                if (state.workspaceRunActive) {
                    StatusLine(
                        kind = StatusKind.Info,
                        text = "Another question is still being answered in this workspace.",
                    )
                }
            }
            // Active runs add no status line here. Their progress comes from the run notices
            // above.
            AskExecutionState.Retrieving, AskExecutionState.Generating -> Unit
        }

        // The operation error is independent of the execution state, so it can appear below a
        // failure card.
        state.operationError?.let { error ->
            ErrorCard(
                text = askErrorText(error),
                actionLabel = "OK",
                onAction = { onAction(AskAction.ErrorDismissed) },
                // Dismissable with OK; a contact code carries into the
                // contact dialog, like the failure card.
                contact = error.askContact(),
            )
        }

        // The usage banner steps aside while the trial-used-up stop is on
        // screen, so the same fact doesn't land twice.
        val limitStopped = (state.executionState as? AskExecutionState.Failed)
            ?.let { state.limitUpgradeFor(it.error) } == UsageEvent.AskLimit.TRIAL_TOTAL
        state.usageBanner
            ?.takeIf { !limitStopped }
            ?.let { banner ->
                val noPaidTerm = state.personalWorkspace && state.accountPlan?.canUpgrade == true
                UsageBannerLine(
                    banner = banner,
                    noPaidTerm = noPaidTerm,
                    onDismiss = { onAction(AskAction.UsageBannerDismissed) },
                )
            }
    }
}

/** The contact request for an error that carries a contact code. */
private fun AskUiError.askContact(): ContactRequest? =
    contactCode()?.let { code -> ContactRequest("Ask", code) }

/**
 * The recovery actions a failed turn offers, in order; those that don't
 * apply drop out.
 */
private fun failureActions(
    failed: AskExecutionState.Failed,
    /** True on the personal workspace only. */
    personalWorkspace: Boolean,
    onAction: (AskAction) -> Unit,
    onOpenSettings: () -> Unit,
    /** Distinct Plan & Billing route, never collapsed onto [onOpenSettings]. */
    onOpenPlanBilling: () -> Unit,
): List<Pair<String, () -> Unit>> {
    // Quota, day limit and trial-unavailable failures all mean managed AI is off, which on the
    // personal workspace points to the user's own key.
    val managedUnavailable = failed.error is AskUiError.AiQuotaExhausted ||
        failed.error is AskUiError.AiTrialDayLimit || failed.error == AskUiError.AiTrialUnavailable
    val useOwnKey = (personalWorkspace && managedUnavailable)
    val routeDenial = (failed.error as? AskUiError.PersonalRouteNotEligible)?.reason
    val personalSignIn = routeDenial == RouteDenial.NOT_SIGNED_IN
    // A sign-in denial never also offers Plan & Billing. A null reason counts as no help from a
    // plan.
    val personalPaidRoute = !personalSignIn && routeDenial?.planWouldHelp == true
    // A device without a place on the account is sent to Plan & Billing.
    val personalNoPlace = personalWorkspace && routeDenial == RouteDenial.DEVICE_NO_PLACE
    // Order decides which action leads the card. ErrorCard shows only the first two, so with an
    // upgrade prepended just the first of these stays visible.
    return listOfNotNull(
        // A refused or placeless device on the personal workspace leads with Plan & Billing.
        if ((personalWorkspace && failed.error == AskUiError.DeviceNotAllowed) || personalNoPlace) "Open Plan & Billing" to onOpenPlanBilling else null,
        if (useOwnKey) "Use your own key" to onOpenSettings else null,
        if (personalSignIn) "Sign In" to { onAction(AskAction.SignInClicked) } else null,
        if (personalPaidRoute) "Open Plan & Billing" to onOpenPlanBilling else null,
        if (failed.retryTurnId != null) "Retry" to { onAction(AskAction.RetryClicked) } else null,
    )
}

/**
 * The card prose for a turn failure. Device refusals and limit stops get
 * their own wording; every other error keeps the shared [askErrorText]
 * rendering.
 */
@Composable
private fun failureText(error: AskUiError, state: AskUiState): String {
    // A device refusal on the personal workspace reads from the device's
    // standing, with a fixed line when there is no reminder for it.
    if (error.isDeviceRefusal && state.personalWorkspace) {
        val standing = state.deviceStanding
        // A missing standing and a standing without a reminder both end in the fixed line.
        val reminder = standing?.let { Strings.deviceStandingReminder(it) }
        return reminder ?: "This device does not have a place on your Dordatro account right now, so AI is off here. Open Plan & Billing to see why and to use this device instead."
    }
    val limit = state.limitUpgradeFor(error)
    if (limit == UsageEvent.AskLimit.RUN) {
        return "This question reached a usage limit, so the answer stopped here. Paid plans give each question more room and include a monthly AI allowance with no daily limit."
    }
    if (limit == UsageEvent.AskLimit.TRIAL_TOTAL) {
        return "You've used all the AI included in your free trial. Paid plans include a monthly AI allowance. Your own key and the on-device model still work."
    }
    if (limit == UsageEvent.AskLimit.NOT_ENTITLED) {
        return if (state.accountPlan?.trialEnded == true) {
            "Your free trial has ended. Upgrade to keep asking across your documents."
        } else {
            "Dordatro AI isn't included on your account right now. Choose a plan to keep asking."
        }
    }
    // The server's reset time is shown only when it lands inside the
    // current trial.
    if (error is AskUiError.AiTrialDayLimit) {
        val resetsAt = error.resetsAt
        // The reset time is dropped only when it falls at or after the trial's end, since the
        // trial would be over before the day limit reset. Without either time, the shared text is
        // used.
        if (resetsAt != null && state.accountPlan?.trialEndsAt != null && !resetsAt.isBefore(state.accountPlan?.trialEndsAt)) {
            return Strings.errorAiTrialDayLimit(null)
        }
    }
    return askErrorText(error)
}

/** The partial answer a failed turn left, rendered as a message block. */
@Composable
private fun PartialDraft(draft: String) {
    MessageBlock(draft, false, footer = {})
}

@Composable
private fun UsageBannerLine(banner: AskUsageBanner, noPaidTerm: Boolean, onDismiss: () -> Unit) {
    val text = when (banner.warning) {
        UsageWarning.AT_80 -> Strings.askUsageAt80(banner.used, banner.allowance, banner.resetsAt)
        UsageWarning.EXHAUSTED -> when {
            // Reserved usage is still settling.
            banner.reservedPending -> "Dordatro AI allowance used up. Some requests are still settling. Try again in a moment."
            // Without a paid term the allowance used up is the trial's.
            noPaidTerm -> "You've used all the AI included in your free trial."
            else -> Strings.askUsageExhausted(banner.resetsAt)
        }
        // With no warning nothing is drawn, and the function returns before StatusLine.
        UsageWarning.NONE -> return
    }
    // Exhausted reads as an error, the 80% mark as a warning.
    StatusLine(
        kind = if (banner.warning == UsageWarning.EXHAUSTED) {
            StatusKind.Error
        } else {
            StatusKind.Warn
        },
        text = text,
        dismissLabel = "Dismiss",
        onDismiss = onDismiss,
    )
}

/** Notices for a run: the extra allowance a Deep-source question may use
 *  while it runs, and sources that are no longer readable. */
@Composable
private fun RunNotices(activity: RunActivity, running: Boolean) {
    // The Deep-source notice shows only while the run is active. Lost sources stay listed after it
    // ends.
    if (running && activity.profile == DEEP_SOURCE_PROFILE) {
        StatusLine(
            kind = StatusKind.Info,
            text = "This question reads whole sources, so it may use noticeably more of your AI allowance than usual.",
        )
    }
    activity.sourcesNoLongerReadable?.let { lost ->
        StatusLine(
            kind = StatusKind.Warn,
            text = Strings.askActivitySourcesChanged(lost),
        )
    }
}

@Composable
private fun AgentModelGuidance(state: AskProviderState.AgentModelIneligible, onOpenSettings: () -> Unit) {
    // Only the attestation reasons in OWN_KEY_REASONS count as fixable in settings. Every other
    // reason shows the text without an action.
    val fixableInSettings = state.reason in OWN_KEY_REASONS
    StatusLine(
        kind = StatusKind.Warn,
        text = Strings.askModelIneligible(state.reason),
        // Only reasons that can be fixed in AI Settings get the Settings action.
        actionLabel = "Open AI Settings".takeIf { fixableInSettings },
        onAction = onOpenSettings.takeIf { fixableInSettings },
    )
}

/**
 * Caption tagged "answer-timer" for tests; shows the send-to-visible time and model request count.
 */
@Composable
fun AnswerTimerLine(timing: AnswerTimingUi, modifier: Modifier = Modifier) {
    AppText(
        text = Strings.askDebugAnswerTime(timing.sendToVisibleMs, timing.modelRequests),
        modifier = modifier.testTag(ANSWER_TIMER_TAG),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}
