package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole

/**
 * Shows the own-key agent status and the button that runs the connection test.
 */
@Composable
private fun ConnectionTestSection(
    status: OwnKeyAgentStatus,
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // The caption text and its tone are chosen together. Only the failed states (Ineligible,
    // Inconclusive, RouteDenied) use the error tone.
    val (text, tone) = when (status) {
        OwnKeyAgentStatus.NotTested ->
            "Agent tools are not verified for this endpoint and model yet. Test the connection before asking." to ContentTone.Secondary
        is OwnKeyAgentStatus.Verified ->
            Strings.aiOwnKeyVerified(status.expiresAt) to ContentTone.Secondary
        OwnKeyAgentStatus.Ineligible ->
            "This endpoint or model did not complete a tool call. Agentic Ask needs a model with tool calling." to ContentTone.Error
        is OwnKeyAgentStatus.Inconclusive ->
            // Prefer the line naming the provider problem; fall back to the error code.
            (status.problem?.let { Strings.ownKeyProviderProblem(it) }
                ?: Strings.aiOwnKeyInconclusive(status.errorCode)) to ContentTone.Error
        is OwnKeyAgentStatus.RouteDenied ->
            Strings.personalRouteDenied(status.reason) to ContentTone.Error
    }
    // The status caption sits above the button, so the result of the last test stays visible next
    // to the control that reruns it.
    AppText(text, role = TextRole.Caption, tone = tone)
    // Needs a saved key and stays disabled while a test or another action is running.
    AppButton(
        text = if (state.connectionTestInProgress) "Testing…" else "Test Connection",
        onClick = { onAction(AiSettingsAction.TestConnectionClicked) },
        enabled = state.keyIsSet && !state.connectionTestInProgress && !state.inProgress,
    )
}

@Composable
private fun FeedbackSection(state: AiSettingsUiState) {
    // The saved notice and the error are checked separately, so both lines can show at once.
    if (state.savedNotice) StatusLine(StatusKind.Ok, "Saved.")
    state.error?.let { StatusLine(StatusKind.Error, aiSettingsErrorText(it)) }
}

/** User-facing text for an AI settings error. */
fun aiSettingsErrorText(error: AiSettingsUiError): String = when (error) {
    AiSettingsUiError.KeyBlank -> "Enter an API key before saving."
    AiSettingsUiError.SaveFailed -> "Saving failed. Please try again."
    AiSettingsUiError.ActivationSignInRequired ->
        "Sign in to Dordatro in Settings › Plan & Billing, then activate again."
    AiSettingsUiError.ActivationDeviceConflict ->
        "This device is registered to another Dordatro account. Sign in with that account to use it here; nothing on this device was changed."
    AiSettingsUiError.ActivationDeviceLimit ->
        "This account is in use on another device. Open Settings › Plan & Billing to use this device instead."
    is AiSettingsUiError.ActivationFailed -> Strings.errorAiActivationFailed(error.code)
    // The Test Connection button's enabled check looks only at keyIsSet, not at the model, so a
    // missing model can still reach a test.
    AiSettingsUiError.ConnectionTestNotConfigured ->
        "Save an API key and a model before testing the connection."
}

/** The route-access status line: checking, allowed, or denied with an optional
 *  route to Plan & Billing. */
@Composable
private fun RouteAccessLine(access: RouteAccessUi, onOpenPlanBilling: () -> Unit) {
    when (access) {
        // Checking is a progress state, shown until the plan lookup settles to Allowed or Denied.
        RouteAccessUi.Checking -> StatusLine(StatusKind.Progress, "Checking your Dordatro plan…")
        RouteAccessUi.Allowed -> StatusLine(StatusKind.Ok, "Included with your Dordatro plan.")
        is RouteAccessUi.Denied -> {
            // The Plan & Billing action is offered only when the denial reason says it helps.
            val planHelps = access.reason.planBillingHelps
            StatusLine(
                StatusKind.Warn,
                Strings.personalRouteDenied(access.reason),
                action = if (planHelps) "Plan & Billing" else null,
                onAction = if (planHelps) onOpenPlanBilling else null,
                live = false,
            )
        }
    }
}

/** Whole-number percentage of the allowance used (0…100), clamped; a zero or
 *  negative allowance counts as fully used. */
fun percentUsed(used: Long, allowance: Long): Int =
    if (allowance <= 0L) 100
    else ((used.coerceAtLeast(0L) * 100) / allowance).coerceIn(0L, 100L).toInt()

/** Content of the AI settings form page: routes, cloud protection, double check and feedback. */
@Composable
private fun ColumnScope.aiSettingsScreenContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit,
) {
    // Sections render in this order, with feedback last, so save and error lines appear below the
    // controls that caused them.
    RouteSection(state, onAction, onOpenPlanBilling)
    CloudProtectionSection(state, onAction)
    DoubleCheckSection(state, onAction)
    FeedbackSection(state)
}

@Composable
private fun routeSectionContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit,
) {
    AppText(
        "With your own key, your question and the selected sources go directly to your provider. Dordatro is not involved.",
    )
    // Route access is passed separately from state so the own-key settings can show the plan check
    // and its Plan & Billing link.
    OwnKeySettings(state, onAction, state.routeAccess, onOpenPlanBilling)
}

@Composable
private fun ColumnScope.dordatroAiCardContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // The Team note is added on top of either branch below; it does not replace activation or
    // usage.
    if (state.teamWorkspace) {
        AppText(
            "In this Team, questions are answered by Dordatro AI on the Team's plan.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
    }
    // An unregistered install sees only the activation section. The agent tools status and the
    // usage meter appear after registration.
    if (state.registered) {
        DordatroAgentToolsStatus(state.dordatroAgentTools)
        UsageMeter(state, onAction)
    } else {
        ActivationSection(state, onAction)
    }
    AppText(
        "Dordatro AI runs on open-source models in our own cloud environment. " +
            "Your prompts and answers are not stored, are not used to train AI models, " +
            "and are not shared with the model makers. " +
            "This route is not end-to-end encrypted: the AI model has to read " +
            "your question and passages to answer it. " +
            "No personal API key is used on this route.",
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}
