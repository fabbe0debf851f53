package com.dordatro.desktop.features.ask

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics

import com.dordatro.desktop.core.agent.prompt.RunPromptChoice
import com.dordatro.desktop.ui.components.Appear
import com.dordatro.desktop.ui.components.AppButton
import com.dordatro.desktop.ui.components.AppText
import com.dordatro.desktop.ui.components.ButtonStyle
import com.dordatro.desktop.ui.components.ContentTone
import com.dordatro.desktop.ui.components.DordatroInlineCard
import com.dordatro.desktop.ui.components.InlineIcon
import com.dordatro.desktop.ui.components.TextRole
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * The run prompt rendered inline as a card: a shield and the title from [RunPromptText]
 * as a heading, the body in the secondary tone, and one button per choice. The first
 * choice is the primary action and is auto-focused on arrival so Enter confirms it; the
 * rest are quiet. Escape answers with the prompt's dismissed choice. The card animates
 * in via [Appear], keyed on the prompt id.
 */
@Composable
fun RunPromptCard(
    ui: RunPromptUi,
    onAnswer: (RunPromptChoice) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the prompt id so a new prompt gets a fresh requester and the effect below runs
    // again. Only the first button attaches it, so with no choices the focus request has nothing
    // to land on.
    val focus = remember(ui.promptId) { FocusRequester() }
    // Grab focus on arrival so Enter confirms the first choice and Escape dismisses
    // without a click; a failed focus request is ignored.
    LaunchedEffect(ui.promptId) { runCatching { focus.requestFocus() } }
    // Icon width plus the spacer after it, so the body and buttons line up with the title text
    // rather than the shield. Keep in step with the heading row.
    val indent = DordatroSizes.iconSize + DordatroSpacing.sm
    Appear(ui.promptId, modifier) {
        DordatroInlineCard(
            modifier = Modifier
                .onKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                        // Only KeyDown is handled, so one press answers once. Returning true
                        // consumes Escape so enclosing handlers do not also react. The card only
                        // sees the key while focus is inside it, which the initial focus request
                        // provides.
                        onAnswer(ui.prompt.dismissed); true
                    } else false
                },
        ) {
            // Heading: shield + title, marked as a semantic heading.
            Row(verticalAlignment = Alignment.CenterVertically) {
                InlineIcon(DordatroIcon.Shield, tone = ContentTone.Secondary)
                Spacer(Modifier.width(DordatroSpacing.sm))
                AppText(ui.text.title, role = TextRole.Title, modifier = Modifier.semantics { heading() })
            }
            // Body in the secondary tone, indented under the title.
            AppText(
                ui.text.body,
                role = TextRole.Body,
                tone = ContentTone.Secondary,
                modifier = Modifier.padding(start = indent),
            )
            Row(
                modifier = Modifier.padding(start = indent, top = DordatroSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Choice order decides which button is primary. A choice without a label shows its
                // raw value.
                ui.prompt.choices.forEachIndexed { index, choice ->
                    val label = ui.text.labels[choice] ?: choice.code
                    // First choice is the primary action and carries the initial focus;
                    // the rest are quiet.
                    if (index == 0) AppButton(label, { onAnswer(choice) }, style = ButtonStyle.Primary, modifier = Modifier.focusRequester(focus))
                    else AppButton(label, { onAnswer(choice) }, style = ButtonStyle.Quiet)
                }
            }
        }
    }
}
