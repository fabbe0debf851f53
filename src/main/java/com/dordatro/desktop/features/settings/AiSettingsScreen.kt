/*
 * Renders the AI settings screen as stateless Compose UI: everything shown is read from one
 * AiSettingsUiState, and every user gesture goes back out as an AiSettingsAction through the
 * single onAction callback. AiSettingsScreen sends ScreenOpened once, lays out the route section,
 * cloud protection, double check and feedback in that order, and overlays the custom endpoint
 * sheet and the local download confirmation whenever the state asks for them. The route section
 * shows the own-key card always, plus Dordatro AI and local cards when offered, and hands the
 * route access line only to the card matching the marked route. The only UI-held state is the
 * connect menu's open flag and the Replace Key toggle, which resets when the selected provider id
 * changes. The helpers percentUsed and aiSettingsErrorText turn usage numbers and error cases into
 * display values.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.FormPage
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.ui.components.ChoiceCard
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.SectionRule
import com.dordatro.desktop.ui.design.DordatroSpacing
import androidx.compose.foundation.selection.selectableGroup
import com.dordatro.desktop.ui.components.AccountRow
import com.dordatro.desktop.ui.components.AppDivider
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppMenu
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.DashedActionRow
import com.dordatro.desktop.ui.components.MenuItem
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.components.ButtonStyle
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.widthIn
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.FieldKind
import com.dordatro.desktop.ui.design.DordatroSizes
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import com.dordatro.desktop.core.ai.local.LocalModelState
import com.dordatro.desktop.ui.components.ProgressBar
import com.dordatro.desktop.core.ai.local.LocalModelId
import com.dordatro.desktop.ui.components.Disclosure
import com.dordatro.desktop.ui.components.LiveText
import com.dordatro.desktop.core.ai.dordatro.UsageUnit
import com.dordatro.desktop.ui.components.MeterRow
import com.dordatro.desktop.core.ai.AIProviderSettings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * The model filter field appears only when the list is strictly longer than this, so 8 models show
 * no filter and 9 models do.
 */
private const val FILTER_THRESHOLD = 8

/**
 * Bytes in one mebibyte (1024 × 1024). The download size is divided by it with integer division,
 * so 1,610,612,736 bytes shows as 1536 and anything under 1,048,576 bytes shows as 0.
 */
private const val BYTES_PER_MEGABYTE = 1_048_576L

/** AI-provider & model picker. */
@Composable
fun AiSettingsScreen(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit = {},
) {
    // Keyed on Unit, so ScreenOpened is sent once when the screen enters composition and not on
    // recomposition; leaving and re-entering the screen sends it again.
    LaunchedEffect(Unit) { onAction(AiSettingsAction.ScreenOpened) }

    FormPage {
        // Calling a ColumnScope extension here works because FormPage's content lambda has a
        // ColumnScope receiver.
        aiSettingsScreenContent(state, onAction, onOpenPlanBilling)
    }

    // The sheet is composed only while customSheetOpen is true; it closes by sending
    // CustomEndpointClosed and waiting for the state to flip back.
    if (state.customSheetOpen) CustomEndpointSheet(state, onAction)

    // The dialog lives exactly as long as localConfirm is non-null. Dismissing it any other way
    // sends the same LocalDownloadDeclined as Not Now, so there is no third outcome to handle.
    state.localConfirm?.let { confirm ->
        AppDialog(
            title = Strings.localAiConfirmTitle(confirm.modelName, confirm.bytes / BYTES_PER_MEGABYTE),
            onDismiss = { onAction(AiSettingsAction.LocalDownloadDeclined) },
            confirm = DialogAction("Download", { onAction(AiSettingsAction.LocalDownloadConfirmed) }),
            dismiss = DialogAction("Not Now", { onAction(AiSettingsAction.LocalDownloadDeclined) }),
            body = { Text(Strings.localAiConfirmBody) },
        )
    }
}

@Composable
private fun RouteSection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit,
) {
    // Nothing to choose between: skip the route picker and show the provider overview instead.
    if (!state.dordatroAvailable && !state.localSupported) {
        routeSectionContent(state, onAction, onOpenPlanBilling)
        // Return early so the route picker below is never built when neither Dordatro AI nor local
        // AI is offered.
        return
    }
    // Each card's selected flag comes from comparing against this one value, so at most one card
    // is marked at a time.
    val chosen = state.markedRoute
    Column {
        SectionRule("How Dordatro answers")
        Spacer(Modifier.height(DordatroSpacing.lg))
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
            if (state.dordatroAvailable) {
                DordatroAiCard(state, onAction, selected = chosen == AiRoute.DORDATRO_AI)
            }
            // The own-key card is always built. Route access is handed over only when this route
            // is marked, so the access line never appears on an unselected card.
            OwnKeyCard(
                state, onAction, onOpenPlanBilling,
                selected = chosen == AiRoute.OWN_KEY,
                access = if (chosen == AiRoute.OWN_KEY) state.routeAccess else null,
            )
            // Hidden entirely when local AI isn't supported; an unsupported model state instead
            // shows the card but disabled (see LocalAiCard).
            if (state.localSupported) {
                LocalAiCard(
                    state, onAction, onOpenPlanBilling,
                    selected = chosen == AiRoute.LOCAL,
                    access = if (chosen == AiRoute.LOCAL) state.routeAccess else null,
                )
            }
        }
    }
}

/**
 * Card for the Dordatro AI route; tapping it sends RouteChanged with DORDATRO_AI, and its body
 * holds the registration-dependent details followed by the metered footnote.
 */
@Composable
private fun DordatroAiCard(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    selected: Boolean,
) {
    ChoiceCard(
        title = "Dordatro AI (included with your plan)",
        consequence =
            "When you ask with Dordatro AI, your question and the passages Dordatro picked from your documents " +
                "are sent through the Dordatro gateway to the AI model. They are not stored and are not used to train AI models.",
        selected = selected,
        onSelect = { onAction(AiSettingsAction.RouteChanged(AiRoute.DORDATRO_AI)) },
    ) {
        // Shows the team note, then either agent tools status and usage meter when registered, or
        // the activation form when not.
        dordatroAiCardContent(state, onAction)
        MeteredRouteFootnote()
    }
}

@Composable
private fun MeteredRouteFootnote() {
    Text(
        "Counts against your included Dordatro tokens — an admin-delegated usage cap when the owner has set one.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun OwnKeyCard(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit,
    selected: Boolean,
    access: RouteAccessUi?,
) {
    // Null for a custom endpoint, so neither the disclosure nor the summary names a listed
    // provider in that case.
    val providerName = if (state.customSelected) null else state.selectedProvider?.displayName
    // Provider and model enter the summary only when the selected provider has a saved key;
    // without one both are null.
    ChoiceCard(
        title = "My Own AI Account",
        consequence = Strings.ownKeyDisclosure(providerName),
        selected = selected,
        onSelect = { onAction(AiSettingsAction.RouteChanged(AiRoute.OWN_KEY)) },
        // The summary is shown only while the card isn't selected.
        detail = if (selected) null
        else Strings.ownKeyCardSummary(
            provider = providerName.takeIf { state.selectedProvider?.keySaved == true },
            model = state.modelName.takeIf { state.selectedProvider?.keySaved == true },
        ),
        content = {
            OwnKeySettings(
                state = state,
                onAction = onAction,
                access = access,
                onOpenPlanBilling = onOpenPlanBilling,
            )
        },
    )
}

/** Access line, saved accounts, then key + model — the "My Own AI Account" destination when selected. */
@Composable
private fun OwnKeySettings(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    access: RouteAccessUi?,
    onOpenPlanBilling: () -> Unit,
) {
    // Order is fixed: access line, connected accounts, then exactly one of the unavailable
    // warning, the custom endpoint summary, or the key and model sections.
    if (access != null) {
        RouteAccessLine(access, onOpenPlanBilling)
    }
    if (state.accounts.isNotEmpty()) {
        AccountList(state = state, onAction = onAction)
    }
    when {
        // Checked first, so an unavailable provider hides the custom summary and key sections even
        // if customSelected is also true.
        state.providerUnavailable -> {
            StatusLine(
                kind = StatusKind.Warn,
                text = "This provider isn't available any more. Choose another.",
            )
        }
        state.customSelected -> CustomSummary(state = state, onAction = onAction)
        else -> {
            ProviderKeySection(state = state, onAction = onAction)
            // The model picker only makes sense with a key, so it stays hidden until one is saved.
            if (state.keyIsSet) {
                AppDivider()
                ProviderModelSection(state = state, onAction = onAction)
            }
        }
    }
}

/**
 * Lists the connected accounts, each with a one-click Switch, plus a way to connect another.
 */
@Composable
private fun AccountList(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // selectableGroup marks the rows as one single-choice group for accessibility, matching the
    // selected flag each row carries.
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        state.accounts.forEach { account ->
            AccountRow(
                name = account.displayName,
                meta = Strings.ownKeyAccountMeta(account.modelName, account.keySaved, account.inUse),
                mark = account.mark,
                selected = account.inUse,
                onSelect = { onAction(AiSettingsAction.AccountChosen(account.id)) },
                trailing = if (account.inUse) "In use" else "Switch",
                metaTone = if (!account.keySaved && account.inUse) {
                    ContentTone.Error
                } else {
                    ContentTone.Secondary
                },
            )
        }
        ConnectRow(state, onAction)
    }
}

@Composable
private fun ConnectRow(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Plain remember without a key, so the open flag survives recompositions; each menu item sets
    // it back to false before dispatching its action.
    var open by remember { mutableStateOf(false) }
    // Falls back to a single inert entry when every provider is already connected.
    val items = (state.connectable.map { p ->
        MenuItem(
            label = Strings.ownKeyProviderItem(p.displayName, p.keySaved),
            onClick = { open = false; onAction(AiSettingsAction.ProviderConnected(p.id)) },
        )
    }.ifEmpty {
        listOf(MenuItem(label = "Every provider is already on the list.", onClick = {}, enabled = false))
    }) + MenuItem(
        label = "Custom Endpoint…",
        checked = state.customSelected,
        onClick = { open = false; onAction(AiSettingsAction.CustomEndpointOpened) },
    )
    // The menu shares a Box with the dashed row so it opens from that row.
    Box {
        DashedActionRow(label = "Connect another provider", onClick = { open = true })
        AppMenu(expanded = open, onDismiss = { open = false }, items = items)
    }
}

@Composable
private fun CustomSummary(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    AppText(
        "For technical users: any OpenAI-compatible endpoint. Leave both fields empty to use " +
            "OpenRouter. For any other address, also type the model name your provider uses.",
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
    // Opens the full endpoint sheet; the fields themselves live there, not in this summary.
    AppButton("Custom Endpoint", onClick = { onAction(AiSettingsAction.CustomEndpointOpened) })
    // The connection test block appears only once the state carries an agent status for the
    // endpoint.
    state.ownKeyAgentStatus?.let { ConnectionTestSection(it, state, onAction) }
}

@Composable
private fun CustomEndpointSheet(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    // Remembered against onAction so the same close lambda is reused across recompositions;
    // dismissing the dialog and pressing Done both send CustomEndpointClosed.
    val close = remember(onAction) { { onAction(AiSettingsAction.CustomEndpointClosed) } }
    AppDialog(
        title = "Custom Endpoint",
        onDismiss = close,
        confirm =
            DialogAction(
                label = "Done",
                onClick = close,
            ),
    ) {
        CustomEndpointSheetContent(state, onAction)
    }
}

@Composable
private fun ProviderKeySection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Nothing to show until a provider is selected.
    val provider = state.selectedProvider ?: return
    // The chosen provider's id, used as the key for the Replace Key toggle below.
    val providerId = state.selectedProviderId
    // Keyed on the provider id, so switching to another provider brings the Replace toggle back to
    // false; nothing in this section sets it false otherwise.
    val showKeyEntry = remember(providerId) { mutableStateOf(false) }
    // A key validation in flight disables the saved-key buttons, Remove Account and Save Key, and
    // brings up Cancel.
    val running = state.keyValidation == KeyValidationUi.Running

    // Shown on top of the other lines rather than instead of them, so a keychain failure is
    // explained next to whatever key state is reported.
    if (state.secretStoreUnavailable) {
        AppText(
            "Dordatro could not access the system keychain to read your AI key. Restart the app and try again.",
            tone = ContentTone.Error,
            role = TextRole.Caption,
        )
    }
    if (state.keyIsSet) {
        AppText(
            "An API key is saved in your system keychain.",
            tone = ContentTone.Secondary,
            role = TextRole.Caption,
        )
        // Replace only flips the local toggle; Remove Key sends ClearKeyClicked. Both are disabled
        // while validation or another action is running.
        SavedKeyActions(showKeyEntry.value, { showKeyEntry.value = true }, !running && !state.inProgress, onAction)
    }
    // Remove Account: disconnect the selected provider.
    if (state.selectedRemovable) {
        // Remembered against the whole state, so the lambda is rebuilt whenever anything in the
        // state changes and always captures the current selectedProviderId.
        AppButton(
            text = "Remove Account",
            onClick = remember(onAction, state) { { onAction(AiSettingsAction.ProviderDisconnected(state.selectedProviderId)) } },
            style = ButtonStyle.Quiet,
            enabled = !running && !state.inProgress,
        )
    }
    // Sits above the key field as the prompt when no key is saved yet.
    if (!state.keyIsSet) {
        AppText("Paste this provider's key to start using it.", tone = ContentTone.Error, role = TextRole.Caption)
    }
    // Paste the key when there isn't one yet, or when you chose Replace.
    if (!state.keyIsSet || showKeyEntry.value) {
        KeyEntry(state, provider, running, onAction)
    }
    // Key status row; retry is offered only for a retryable state.
    ownKeyKeyStatus(state)?.let { status ->
        StatusLine(
            kind = status.kind,
            text = status.text,
            actionLabel = "Try Again".takeIf { status.retry },
            onAction = remember(onAction) { { onAction(AiSettingsAction.RefreshModelsClicked) } }.takeIf { status.retry },
        )
    }
}

// Replace and remove buttons for a saved key; "Replace Key" is hidden while a replacement is in progress.
@Composable
private fun SavedKeyActions(
    replacing: Boolean,
    onReplace: () -> Unit,
    enabled: Boolean,
    onAction: (AiSettingsAction) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Once Replace is pressed the button disappears and the entry field below appears, until
        // the provider id changes.
        if (!replacing) {
            AppButton("Replace Key", onClick = onReplace, enabled = enabled)
        }
        AppButton(
            "Remove Key",
            onClick = { onAction(AiSettingsAction.ClearKeyClicked) },
            enabled = enabled,
        )
    }
}

// Lays out the API key field and its action buttons.
@Composable
private fun KeyEntry(state: AiSettingsUiState, provider: OwnKeyProviderUi, running: Boolean, onAction: (AiSettingsAction) -> Unit) {
    run {
        // One condition drives both the Save button and the Enter-to-submit path, so they can
        // never disagree.
        val savable =
            !running && !state.inProgress && !state.secretStoreUnavailable && state.apiKeyInput.isNotBlank()
        AppTextField(
            value = state.apiKeyInput,
            onValueChange = { KeyEntryApiKeyChanged(onAction, it) },
            label = "API key",
            hint = "Paste the key from your provider's website.",
            enabled = !state.secretStoreUnavailable,
            kind = FieldKind.Secret,
            onSubmit = { if (savable) onAction(AiSettingsAction.SaveKeyClicked) },
            modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
        )
        // A warning only; saving remains allowed while it is shown.
        if (state.keyPrefixWarning) {
            AppText(
                Strings.ownKeyPrefixWarning(provider.displayName),
                tone = ContentTone.Warn,
                role = TextRole.Caption,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            AppButton(
                text = "Save Key",
                onClick = { onAction(AiSettingsAction.SaveKeyClicked) },
                enabled = savable,
                style = ButtonStyle.Primary,
            )
            // Cancel appears only during validation and is never disabled, so a running check can
            // always be stopped.
            if (running) {
                AppButton(
                    text = "Cancel",
                    onClick = { onAction(AiSettingsAction.OwnKeyCancelClicked) },
                    style = ButtonStyle.Quiet,
                )
            }
            // The button appears only when the provider has a key console address; the action
            // itself carries no address.
            if (provider.keyConsoleUrl != null) {
                AppButton(
                    text = "Get a Key",
                    onClick = { onAction(AiSettingsAction.OpenKeyConsoleClicked) },
                    style = ButtonStyle.Quiet,
                )
            }
        }
    }
}

@Composable
private fun ProviderModelSection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    SectionRule("Choose a model") {
        // The refresh control sits in the section header and is disabled while models are loading.
        ProviderModelRefreshButton(onAction, state)
    }
    // A null fraction gives an indeterminate bar, since model loading reports no progress.
    if (state.modelsLoading) ProgressBar(null)
    // The filter field is only offered once the model list gets long.
    if (state.models.size > FILTER_THRESHOLD) {
        AppTextField(
            state.modelFilter,
            { ProviderModelFilterChanged(onAction, it) },
            Modifier.widthIn(max = DordatroSizes.dialogWide),
            "Find a model",
        )
    }
    // Rows come from the state's filtered list, not from models, so the filter text is applied
    // before the list is built.
    val rows = state.filteredModels
    if (rows.isNotEmpty()) {
        // The height cap bounds the lazy list inside the scrolling form; without a maximum it
        // would have no finite height to lay out in.
        LazyColumn(
            modifier = Modifier.selectableGroup().heightIn(max = DordatroSizes.disclosureMaxHeight),
            verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
        ) {
            ProviderModelRows(rows, state, onAction)
        }
    }
    // Retry here sends TestConnectionClicked, unlike the key status line, which retries with
    // RefreshModelsClicked.
    ownKeyModelStatus(state)?.let { status ->
        StatusLine(
            kind = status.kind,
            text = status.text,
            actionLabel = if (status.retry) "Try Again" else null,
            onAction = if (status.retry) {
                { onAction(AiSettingsAction.TestConnectionClicked) }
            } else {
                null
            },
        )
    }
}

@Composable
private fun LocalAiCard(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit,
    selected: Boolean,
    access: RouteAccessUi?,
) {
    // An unsupported local model keeps the card visible but disabled, with the memory reason shown
    // instead.
    val unsupported = state.local is LocalModelState.Unsupported
    ChoiceCard(
        title = "Local (on this computer)",
        consequence = "Answers are generated on this computer. Nothing is sent anywhere.",
        detail = "Private and works offline, but slower than online AI. Needs a one-time download.",
        selected = selected,
        enabled = !unsupported,
        unavailable = if (unsupported) "Not enough free memory on this computer." else null,
        onSelect = { onAction(AiSettingsAction.RouteChanged(AiRoute.LOCAL)) },
        contentVisible = selected || state.local != LocalModelState.Off,
    ) {
        // With an unsupported model the status sentence is suppressed, since the card already
        // states why.
        LocalAiCardContent(state, onAction, access, onOpenPlanBilling, unsupported)
    }
}

@Composable
private fun LocalAiSettings(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    access: RouteAccessUi?,
    onOpenPlanBilling: () -> Unit,
    /** Whether the local model's status sentence is shown above the progress and actions. */
    statusShown: Boolean
) {
    val model = state.local
    // Keyed on the whole state, so the lookup is rebuilt on every state change and always reads
    // current model names.
    val modelName = remember(state) {
        { id: LocalModelId -> state.modelName(id.value) }
    }
    // Status text, error flag, progress fraction and the ordered action list all come from this
    // one derived value, computed from the model state, the name lookup and localPending.
    val presentation = localAiPresentation(model, modelName, state.localPending)

    access?.let {
        RouteAccessLine(it, onOpenPlanBilling)
    }

    if (statusShown) {
        LiveText(
            presentation.status,
            role = TextRole.Body,
            tone = if (presentation.isError) ContentTone.Warn else ContentTone.Secondary
        )
    }
    // A known fraction gives a determinate bar; the indeterminate case is handled just below.
    presentation.fraction?.let { fraction -> ProgressBar(fraction, Modifier, true) }
    if (model is LocalModelState.Verifying || model is LocalModelState.EngineStarting) {
        // Indeterminate bar (null fraction) while the model is verified or the engine starts.
        ProgressBar(null, Modifier, true)
    }

    // One button per available action; the first one is the primary action.
    if (presentation.actions.isNotEmpty()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top
        ) {
            presentation.actions.forEachIndexed { index, action ->
                AppButton(
                    text = action.label,
                    onClick = { onAction(action.action) },
                    style = if (index == 0) ButtonStyle.Primary else ButtonStyle.Quiet
                )
            }
        }
    }

    // Comes after the actions and returns nothing when there are no local models.
    ModelPicker(state, onAction)

    Disclosure(
        title = "Details",
    ) {
        // Collapsed by default under Details; its text is built from the local model statistics.
        LocalAiSettingsDetails(state)
    }
}

/**
 * The "Which model" disclosure. Nothing is shown when there are no local models.
 */
@Composable
private fun ModelPicker(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit
) {
    if (state.localModels.isEmpty()) return

    Disclosure(
        title = "Which model",
    ) {
        modelPickerContent(state, onAction)
    }
}

@Composable
private fun DordatroAgentToolsStatus(status: DordatroAgentToolsUi?) {
    // A null status renders nothing. The three known values each get their own line: a quiet
    // caption for ON, a warning for UNAVAILABLE and an info line for UNKNOWN.
    when (status) {
        null -> {}
        DordatroAgentToolsUi.ON ->
            AppText(
                "Agent tools are on. Ask can search and read your sources to answer.",
                tone = ContentTone.Secondary,
                role = TextRole.Caption,
            )
        DordatroAgentToolsUi.UNAVAILABLE ->
            StatusLine(
                kind = StatusKind.Warn,
                text = "Agent tools aren't available on Dordatro AI right now, so Ask can't answer with it yet. This is on our side. There's nothing to change here. Please try again later.",
            )
        DordatroAgentToolsUi.UNKNOWN ->
            StatusLine(
                kind = StatusKind.Info,
                text = "Dordatro AI couldn't be reached to check Agent tools. Try Refresh Usage.",
            )
    }
}

/** Renders the visible part of the current AI quota. */
@Composable
private fun UsageMeter(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    val usage = state.usage
    // Without usage data only a placeholder caption is shown, but the Refresh Usage button below
    // still renders.
    if (usage == null) {
        AppText("Usage isn't available yet.", role = TextRole.Caption, tone = ContentTone.Secondary)
    } else {
        val trialDayUsage = usage.trialDay
        // Trial usage wins over everything, then MICRO_USD allowances are shown as a percent; any
        // other unit shows the raw used and allowance counts.
        val sentence = when {
            trialDayUsage != null ->
                Strings.aiTrialUsageMeter(percentUsed(usage.used, usage.allowance), usage.resetsAt)
            usage.unit == UsageUnit.MICRO_USD ->
                Strings.aiIncludedUsageMeter(percentUsed(usage.used, usage.allowance), usage.resetsAt)
            else -> Strings.aiUsageMeter(usage.used, usage.allowance, usage.resetsAt)
        }
        // The bar needs a positive allowance to divide by. With used 250 and allowance 1000 the
        // value is 25 percent and the fraction 0.25; an allowance of 0 shows just the sentence.
        if (usage.allowance > 0L) {
            MeterRow(
                label = when {
                    trialDayUsage != null -> "Trial AI usage"
                    usage.unit == UsageUnit.MICRO_USD -> "Included AI usage"
                    else -> "AI usage this period"
                },
                value = Strings.aiUsagePercent(percentUsed(usage.used, usage.allowance)),
                fraction = (usage.used.toFloat() / usage.allowance).coerceIn(0f, 1f),
                caption = sentence,
            )
        } else {
            AppText(sentence)
        }
        // The per-day trial line needs both trial data and the showsTrialDay flag; its warning is
        // announced as live text.
        if (trialDayUsage != null && usage.showsTrialDay) {
            AppText(
                Strings.aiTrialDayMeter(percentUsed(trialDayUsage.used, trialDayUsage.allowance), trialDayUsage.endsAt),
                role = TextRole.Caption,
            )
            Strings.aiTrialDayWarning(trialDayUsage.warning)?.let {
                LiveText(it, role = TextRole.Caption)
            }
        }
        // Credits appear only when the balance is positive.
        if (usage.creditBalance > 0L) {
            AppText(Strings.aiUsageCredits(usage.creditBalance), role = TextRole.Caption)
        }
        val cap = usage.memberCap
        val memberUsed = usage.memberUsed
        // The member cap line needs both the cap and the member's usage; either alone shows
        // nothing.
        if (cap != null && memberUsed != null) {
            AppText(Strings.aiUsageMemberCap(memberUsed, cap), role = TextRole.Caption)
        }
        Strings.aiUsageWarning(usage.warning, usage.reserved)?.let {
            AppText(it, role = TextRole.Caption, tone = ContentTone.Error)
        }
        // Stale data is still displayed, with a caption giving when it was last known.
        if (usage.stale) {
            AppText(Strings.aiUsageLastKnown(usage.lastKnownAt), role = TextRole.Caption, tone = ContentTone.Secondary)
        }
    }
    // Always present, so a missing or stale reading can be retried from here.
    AppButton(
        text = "Refresh Usage",
        onClick = remember(onAction) { { onAction(AiSettingsAction.RefreshUsage) } },
        style = ButtonStyle.Quiet,
    )
}

/** Renders local device naming and activation controls. */
@Composable
private fun ActivationSection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    AppText(
        "Activate Dordatro AI on this device with your Dordatro account. Sync stays off unless you turn it on.",
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
    // The device name is sent with every edit; the field shows whatever the state holds.
    AppTextField(
        value = state.activation.deviceName,
        onValueChange = remember(onAction) {
            { name -> activationDeviceNameChanged(onAction, name) }
        },
        label = "This device's name",
        modifier = Modifier.widthIn(max = DordatroSizes.dialogNarrow),
    )
    // While activation runs the label reads Activating… and the button is disabled, so a second
    // activation can't be started from here.
    AppButton(
        text = if (state.activation.inProgress) "Activating…" else "Activate Dordatro AI",
        onClick = remember(onAction) { { onAction(AiSettingsAction.ActivateDordatroAi) } },
        style = ButtonStyle.Primary,
        enabled = !state.activation.inProgress,
    )
}

@Composable
private fun CloudProtectionSection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    // Wraps the cloud protection controls in a FormGroup given null as its first argument.
    FormGroup(null) {
        cloudProtectionContent(state, onAction)
    }
}

/** Renders the double-check rules shown before selected results are used. */
@Composable
private fun DoubleCheckSection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit) {
    // Same FormGroup wrapper as the cloud protection section, around the double-check rules.
    FormGroup(null) {
        doubleCheckContent(state, onAction)
    }
}

/**
 * Base URL + model, with a button that saves the endpoint.
 */
@Composable
private fun EndpointSection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Edits go out with each keystroke; the value comes back through state.baseUrl.
    AppTextField(
        value = state.baseUrl,
        onValueChange = { baseUrlChanged(onAction, it) },
        modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
        label = "Base URL",
        hint = state.baseUrlPlaceholder,
        kind = FieldKind.Uri,
    )
    AppText(
        "The address up to /v1. Dordatro adds /chat/completions itself.",
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
    // The model hint depends on the typed base URL: an OpenRouter address shows the model
    // placeholder, any other says the model is required.
    AppTextField(
        value = state.modelId,
        onValueChange = { modelChanged(onAction, it) },
        modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
        label = "Model",
        hint = if (AIProviderSettings.usesOpenRouter(state.baseUrl)) {
            state.modelPlaceholder
        } else {
            "The model name from your provider (required)"
        },
    )
    // Saving is blocked only by inProgress; the fields are not checked here.
    AppButton(
        text = "Save Endpoint",
        onClick = { onAction(AiSettingsAction.SaveEndpointClicked) },
        enabled = !state.inProgress,
    )
}

/**
 * The API key section: saved state, unavailable caption, password field,
 * the Save Key group, and the test-connection affordance.
 */
@Composable
private fun ApiKeySection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // The first line always states whether a key is saved, unlike the provider key section, which
    // only speaks when one is.
    AppText(
        if (state.keyIsSet) {
            "An API key is saved in your system keychain."
        } else {
            "No API key saved yet."
        },
    )
    if (state.secretStoreUnavailable) {
        AppText(
            "Dordatro could not access the system keychain to read your AI key. " +
                "Restart the app and try again.",
            role = TextRole.Caption,
            tone = ContentTone.Error,
        )
    }
    // Each edit sends ApiKeyInputChanged with the raw text.
    AppTextField(
        value = state.apiKeyInput,
        onValueChange = { onAction(AiSettingsAction.ApiKeyInputChanged(it)) },
        modifier = Modifier.widthIn(max = DordatroSizes.dialogWide),
        label = "API Key",
        kind = FieldKind.Secret,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Enabled only with non-blank input and no action running.
        AppButton(
            text = "Save Key",
            onClick = { onAction(AiSettingsAction.SaveKeyClicked) },
            style = ButtonStyle.Primary,
            enabled = !state.inProgress && state.apiKeyInput.isNotBlank(),
        )
        // Clear Key is offered only when a key is saved.
        if (state.keyIsSet) {
            AppButton(
                text = "Clear Key",
                onClick = { onAction(AiSettingsAction.ClearKeyClicked) },
                enabled = !state.inProgress,
            )
        }
    }
    // The connection test appears only when an agent status exists.
    state.ownKeyAgentStatus?.let { status -> ConnectionTestSection(status, state, onAction) }
}

@Composable
private fun ConnectionTestSection(
    status: OwnKeyAgentStatus,
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Each status maps to one caption text and tone; only NotTested and Verified use the secondary
    // tone, and every failure case uses the error tone.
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
    // The caption sits above the test button in every case.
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
    // The saved notice and an error line can both show at once; neither hides the other.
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
    AiSettingsUiError.ConnectionTestNotConfigured ->
        "Save an API key and a model before testing the connection."
}

/** The route-access status line: checking, allowed, or denied with an optional
 *  route to Plan & Billing. */
@Composable
private fun RouteAccessLine(access: RouteAccessUi, onOpenPlanBilling: () -> Unit) {
    // Checking and Allowed are plain status lines; only Denied can carry an action.
    when (access) {
        RouteAccessUi.Checking -> StatusLine(StatusKind.Progress, "Checking your Dordatro plan…")
        RouteAccessUi.Allowed -> StatusLine(StatusKind.Ok, "Included with your Dordatro plan.")
        is RouteAccessUi.Denied -> {
            // The Plan & Billing action is offered only when the denial reason says it helps.
            val planHelps = access.reason.planBillingHelps
            StatusLine(
                StatusKind.Warn,
                Strings.personalRouteDenied(access.reason),
                actionLabel = if (planHelps) "Plan & Billing" else null,
                onAction = if (planHelps) onOpenPlanBilling else null,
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
    // Route choice comes first, then the two rule groups, and feedback last so the saved notice
    // and errors follow the controls.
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
    // Used only when neither Dordatro AI nor local AI is offered, so the own-key settings appear
    // without a card around them.
    AppText(
        "With your own key, your question and the selected sources go directly to your provider. Dordatro is not involved.",
    )
    // Passes the route access straight from state, since there is no marked-route check when there
    // are no cards.
    OwnKeySettings(state, onAction, state.routeAccess, onOpenPlanBilling)
}

@Composable
private fun ColumnScope.dordatroAiCardContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // The team note is added on top of the usage or activation content, not in place of it.
    if (state.teamWorkspace) {
        AppText(
            "In this Team, questions are answered by Dordatro AI on the Team's plan.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
    }
    // A registered device sees agent tools status and usage; an unregistered one only sees the
    // activation form.
    if (state.registered) {
        DordatroAgentToolsStatus(state.dordatroAgentTools)
        UsageMeter(state, onAction)
    } else {
        ActivationSection(state, onAction)
    }
    // Shown in both cases, after the usage or activation content.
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

// This file holds one slice of the AI settings screen: the content of the own-key and
// local AI cards, the custom endpoint sheet, the provider model list and a few small
// event handlers. Members declared in other parts of the screen that this code uses:
// @Composable fun OwnKeySettings(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit, access: RouteAccessUi, onOpenPlanBilling: () -> Unit)
// @Composable fun LocalAiSettings(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit, access: RouteAccessUi, onOpenPlanBilling: () -> Unit, statusShown: Boolean)
// @Composable fun EndpointSection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit)
// @Composable fun ApiKeySection(state: AiSettingsUiState, onAction: (AiSettingsAction) -> Unit)

@Composable
private fun ColumnScope.OwnKeyCardContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    access: RouteAccessUi,
    onOpenPlanBilling: () -> Unit,
) {
    // Delegates to the same own-key settings the card uses, but with a non-null route access.
    OwnKeySettings(state, onAction, access, onOpenPlanBilling)
}

private fun ConnectRowProviderConnected(
    onAction: (AiSettingsAction) -> Unit,
    provider: OwnKeyProviderUi,
    openDelegate: MutableState<Boolean>,
) {
    // The menu is closed before the action goes out, same as the inline menu item in ConnectRow.
    openDelegate.value = false
    onAction(AiSettingsAction.ProviderConnected(provider.id))
}

private fun ConnectRowCustomEndpointOpened(
    onAction: (AiSettingsAction) -> Unit,
    openDelegate: MutableState<Boolean>,
) {
    // Closes the menu first, then asks for the custom endpoint sheet.
    openDelegate.value = false
    onAction(AiSettingsAction.CustomEndpointOpened)
}

@Composable
private fun CustomEndpointSheetContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Intro caption, endpoint fields, a divider, then the API key fields with the connection test.
    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
        AppText(
            text = "For technical users: any OpenAI-compatible endpoint. Leave both fields empty to use OpenRouter. For any other address, also type the model name your provider uses.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )
        EndpointSection(state, onAction)
        AppDivider()
        ApiKeySection(state, onAction)
    }
}

private fun KeyEntryApiKeyChanged(
    onAction: (AiSettingsAction) -> Unit,
    it: String,
) {
    // Forwards the raw text with no trimming; blankness is checked where Save is enabled.
    onAction(AiSettingsAction.ApiKeyInputChanged(it))
}

@Composable
private fun ProviderModelRefreshButton(
    onAction: (AiSettingsAction) -> Unit,
    state: AiSettingsUiState,
) {
    // Disabled during loading, so this button can't start a second refresh while one is running.
    AppButton(
        text = "Refresh Models",
        onClick = remember(onAction) { { onAction(AiSettingsAction.RefreshModelsClicked) } },
        enabled = !state.modelsLoading,
        style = ButtonStyle.Quiet,
    )
}

private fun ProviderModelFilterChanged(
    onAction: (AiSettingsAction) -> Unit,
    it: String,
) {
    // Only sends the new text; the visible rows come back through state.filteredModels.
    onAction(AiSettingsAction.ModelFilterChanged(it))
}

private fun LazyListScope.ProviderModelRows(
    rows: List<OwnKeyModelUi>,
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
) {
    // Keyed by model id so each row keeps its identity as the filter adds or removes rows;
    // LazyColumn requires these keys to be unique within the list.
    items(rows, key = { it.id }) { model ->
        ProviderModelItem(rows, model, state, onAction)
    }
}

@Composable
private fun ColumnScope.LocalAiCardContent(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    access: RouteAccessUi?,
    onOpenPlanBilling: () -> Unit,
    unsupported: Boolean,
) {
    // The status sentence is shown only for supported models, because an unsupported card already
    // carries its unavailable reason.
    LocalAiSettings(state, onAction, access, onOpenPlanBilling, statusShown = !unsupported)
}

@Composable
private fun LocalAiSettingsDetails(state: AiSettingsUiState) {
    // The whole details text is derived from localStats in one call.
    AppText(
        text = localAiDetailsText(state.localStats),
        role = TextRole.Caption,
        tone = ContentTone.Secondary,
    )
}
