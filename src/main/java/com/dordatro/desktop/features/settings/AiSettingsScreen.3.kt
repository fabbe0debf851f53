package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AccountRow
import com.dordatro.desktop.ui.components.AppDivider
import com.dordatro.desktop.ui.components.ChoiceCard
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
private fun OwnKeyCard(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit,
    selected: Boolean,
    access: RouteAccessUi?,
) {
    // Null when a custom setup is chosen, so neither the disclosure nor the summary names a
    // built-in provider.
    val providerName = if (state.customSelected) null else state.selectedProvider?.displayName
    // The collapsed summary shows provider and model only once the selected provider has a saved
    // key. Otherwise both are passed as null.
    ChoiceCard(
        title = "My Own AI Account",
        description = Strings.ownKeyDisclosure(providerName),
        selected = selected,
        onClick = { onAction(AiSettingsAction.RouteChanged(AiRoute.OWN_KEY)) },
        // The summary is shown only while the card isn't selected.
        summary = if (selected) null
        else Strings.ownKeyCardSummary(
            provider = providerName.takeIf { state.selectedProvider?.keySaved == true },
            model = state.modelName.takeIf { state.selectedProvider?.keySaved == true },
        ),
        collapsibleDetails = {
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
    if (access != null) {
        RouteAccessLine(access, onOpenPlanBilling)
    }
    // With no accounts, the list is skipped, and so is its connect row.
    if (state.accounts.isNotEmpty()) {
        AccountList(state = state, onAction = onAction)
    }
    when {
        // An unavailable provider takes precedence: only the warning shows, hiding both the custom
        // summary and the key section.
        state.providerUnavailable -> {
            StatusLine(
                kind = StatusKind.Warn,
                message = "This provider isn't available any more. Choose another.",
                compact = false,
            )
        }
        state.customSelected -> CustomSummary(state = state, onAction = onAction)
        else -> {
            ProviderKeySection(state = state, onAction = onAction)
            // The model picker appears only after a key is set.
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
    // selectableGroup makes the rows a single-choice group for accessibility.
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        state.accounts.forEach { account ->
            AccountRow(
                title = account.displayName,
                detail = Strings.ownKeyAccountMeta(account.modelName, account.keySaved, account.inUse),
                mark = account.mark,
                selected = account.inUse,
                onClick = { onAction(AiSettingsAction.AccountChosen(account.id)) },
                actionLabel = if (account.inUse) "In use" else "Switch",
                actionTone = if (!account.keySaved && account.inUse) {
                    // Error tone flags only the account currently in use whose key isn't saved. An
                    // unused account without a key still shows the plain Switch tone.
                    ContentTone.Error
                } else {
                    ContentTone.Secondary
                },
            )
        }
        ConnectRow(state, onAction)
    }
}
