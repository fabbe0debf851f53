/*
 * Renders the protected-names editor as a stateless view. It reads everything from
 * ProtectedNamesUiState and reports each interaction upward as a ProtectedNamesAction through
 * onAction, never changing state itself. One column stacks, top to bottom, the add field and
 * button, the category radios, the saved names with remove buttons, and an error line. The canAdd
 * flag gates adding, while inProgress disables the text field and every remove button.
 */
package com.dordatro.desktop.features.brains

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.domain.knowledge.PiiCategory
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.AppTextField
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.ListRow
import com.dordatro.desktop.ui.components.RadioRow
import com.dordatro.desktop.ui.components.StatusKind
import com.dordatro.desktop.ui.components.StatusLine
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * This order sets the left-to-right order of the radio buttons, and only these three categories
 * can be picked for a new term here.
 */
private val CHOICES = listOf(PiiCategory.PERSON, PiiCategory.ORGANIZATION, PiiCategory.OTHER)

/**
 * The protected-names table. Every name listed is always replaced with a placeholder.
 */
@Composable
fun ProtectedNamesSection(state: ProtectedNamesUiState, onAction: (ProtectedNamesAction) -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        AppText(
            "Names and terms listed here are always replaced with placeholders " +
                "before this Brain's content is sent to cloud AI.",
            role = TextRole.Caption,
            tone = ContentTone.Secondary,
        )

        // Add row — term field and button.
        Row(
            modifier = Modifier,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Enter submits through onSubmit, which rechecks canAdd itself, since the disabled
            // state of the Add button does not stop the field's own submit callback from sending
            // AddClicked.
            AppTextField(
                value = state.draftTerm,
                onValueChange = { onAction(ProtectedNamesAction.DraftTermChanged(it)) },
                modifier = Modifier.weight(1f),
                label = "Name or term",
                enabled = !state.inProgress,
                onSubmit = { if (state.canAdd) onAction(ProtectedNamesAction.AddClicked) },
            )
            Spacer(Modifier.width(DordatroSpacing.md))
            // The button's enabled flag comes from canAdd alone, so it does not read inProgress
            // directly the way the field and the remove buttons do.
            AppButton(
                text = "Add",
                onClick = { onAction(ProtectedNamesAction.AddClicked) },
                enabled = state.canAdd,
            )
        }

        // Category choice for the term being added.
        Row(modifier = Modifier.selectableGroup(), verticalAlignment = Alignment.Top) {
            // Each option gets weight(1f) so the three share the row equally, and a radio shows as
            // selected only when draftCategory equals its category.
            CHOICES.forEach { category ->
                RadioRow(
                    label = Strings.piiCategoryLabel(category),
                    selected = state.draftCategory == category,
                    onSelect = { onAction(ProtectedNamesAction.DraftCategoryChanged(category)) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        // Shown only for an empty list, in which case the loop below draws no rows.
        if (state.names.isEmpty()) {
            AppText(
                "No protected names yet.",
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
        }

        // Remove sends the entry's id, not its term, and the accessibility label includes the term
        // so each remove button can be told apart.
        state.names.forEach { name ->
            ListRow(
                title = name.term,
                subtitle = Strings.piiCategoryLabel(name.category),
                trailing = {
                    AppButton(
                        text = "Remove",
                        onClick = {
                            onAction(ProtectedNamesAction.RemoveClicked(name.id))
                        },
                        style = ButtonStyle.Quiet,
                        enabled = !state.inProgress,
                        accessibilityLabel = Strings.protectedNameRemoveDescription(name.term),
                    )
                },
            )
        }

        // The message stays visible while operationError is true, and this view has no action that
        // clears it.
        if (state.operationError) {
            StatusLine(
                kind = StatusKind.Error,
                text = "Something went wrong. Your existing data is safe. Please try again.",
            )
        }
    }
}
