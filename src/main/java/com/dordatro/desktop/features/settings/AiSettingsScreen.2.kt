package com.dordatro.desktop.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.ai.AiRoute
import com.dordatro.desktop.ui.components.ChoiceCard
import com.dordatro.desktop.ui.components.FormGroup
import com.dordatro.desktop.ui.components.SectionRule
import com.dordatro.desktop.ui.design.DordatroSpacing

@Composable
private fun RouteSection(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    onOpenPlanBilling: () -> Unit,
) {
    // Nothing to choose between: skip the route picker and show the provider overview instead.
    if (!state.dordatroAvailable && !state.localSupported) {
        FormGroup("AI Provider") {
            SettingsRow("Current provider", state.provider ?: "Not configured")
            // A missing coverage key counts as Missing, the same as false, because only an
            // explicit true reads as Stored.
            SettingsRow("OpenAI credential", if (state.coverage["openai"] == true) "Stored" else "Missing")
            SettingsRow("AI credential", if (state.coverage["ai"] == true) "Stored" else "Missing")
            SettingsRow("AI model", state.currentAiModel ?: "Not configured")
            SettingsRow("Embeddings", if (state.coverage["embeddings"] == true) "Ready" else "Missing")
            SettingsRow("Execution location", "Cloud via web app")
            Text("Choose the provider whose API will be called. Leave both empty to disable AI features. You can also use the gateway-backed AI services from the web app.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Return early so the route picker below is never built when neither Dordatro AI nor local
        // AI is offered.
        return
    }
    // If the marked route belongs to a card hidden below (its route unavailable), no card shows as
    // selected.
    val chosen = state.markedRoute
    Column {
        SectionRule("How Dordatro answers")
        Spacer(Modifier.height(DordatroSpacing.lg))
        Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md)) {
            if (state.dordatroAvailable) {
                DordatroAiCard(state, onAction, selected = chosen == AiRoute.DORDATRO_AI)
            }
            // Own key is always offered, so at least one card is shown here. Only the card
            // matching the marked route gets routeAccess; the others get null.
            OwnKeyCard(
                state, onAction, onOpenPlanBilling,
                selected = chosen == AiRoute.OWN_KEY,
                access = if (chosen == AiRoute.OWN_KEY) state.routeAccess else null,
            )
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

@Composable
private fun DordatroAiCard(
    state: AiSettingsUiState,
    onAction: (AiSettingsAction) -> Unit,
    selected: Boolean,
) {
    ChoiceCard(
        title = "Dordatro AI (included with your plan)",
        description =
            "When you ask with Dordatro AI, your question and the passages Dordatro picked from your documents " +
                "are sent through the Dordatro gateway to the AI model. They are not stored and are not used to train AI models.",
        selected = selected,
        onSelect = { onAction(AiSettingsAction.RouteChanged(AiRoute.DORDATRO_AI)) },
    ) {
        // A null budget shows "Not reported" rather than a zero amount.
        SettingsRow("Included AI usage", state.includedAiBudget?.toDisplayText() ?: "Not reported")
        SettingsRow("Used", state.dordatroAiUsedLabel)
        // Stays visible but disabled for users who cannot edit.
        AdminActionButton(
            label = "Review usage",
            kind = AdminActionKind.Edit,
            enabled = state.canEdit,
            onClick = { onAction(AiSettingsAction.OpenAiUsageBilling) },
        )
        // Marks this route as metered against the included token allowance.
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
