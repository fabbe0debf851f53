/*
 * Renders one row of a lazy list of own-key models as a radio row. The list calls it with the item
 * scope, the row index, the composer and change flags. It first notes whether scope and index
 * changed, then either skips or reads the model at that index. It compares that model's id with
 * the state's selected id and emits a RadioRow whose click sends OwnKeyModelChosen through
 * onAction. The click lambda is kept in the composer's remembered slot across recompositions.
 */
package com.dordatro.desktop.features.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dordatro.desktop.ui.components.RadioRow

// Renders one selectable model row of the provider model list.
class ProviderModelItems4(
    private val items: List<Any?>,
    private val state: AiSettingsUiState,
    private val onAction: (AiSettingsAction) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var changed = changed
        // When the caller left the scope bits unset, ask the composer whether scope changed and
        // fold the answer into changed for the skip test below.
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // Runs the body unless the flags show nothing changed; otherwise skipToGroupEnd leaves the
        // previously emitted row in place.
        if (composer.shouldExecute(changed and 0x93 != 0x92, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    changed,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Items must be OwnKeyModelUi; any other element makes this cast throw.
            val model = items[index] as OwnKeyModelUi
            val changed1 = 0xe and changed
            composer.startReplaceGroup(1378483677)
            sourceInformation(composer, "CN(model)*493@21966L58,490@21857L520:AiSettingsScreen.kt#um0sv")
            val name = model.name
            val selected = state.modelId == model.id
            sourceInformationMarkerStart(composer, -1341003080, "CC(remember):AiSettingsScreen.kt#9igjgp")
            // The click lambda is rebuilt when the composer reports onAction or the model instance
            // as changed; otherwise the remembered one is reused.
            val invalid =
                composer.changed(onAction) or
                    ((changed1 and 0x70 xor 0x30) > 0x20 && composer.changedInstance(model)) or
                    (changed1 and 0x30 == 0x20)
            val `it$iv` = composer.rememberedValue()
            val `value$iv` =
                if (invalid || `it$iv` === Composer.Empty) {
                    val `value$iv2`: () -> Unit = { onAction(AiSettingsAction.OwnKeyModelChosen(model.id)) }
                    composer.updateRememberedValue(value = `value$iv2`)
                    `value$iv2`
                } else {
                    `it$iv`
                }
            sourceInformationMarkerEnd(composer)
            // Example: id gpt-x, name GPT X and ineligible give the hint "gpt-x · Can't use Agent
            // tools"; an eligible model whose id equals its name leaves both null, so the hint is
            // null.
            val `spread$iv`: Array<String?> =
                arrayOf(
                    model.id.takeIf { it != model.name },
                    if (model.ineligible) "Can't use Agent tools" else null,
                )
            RadioRow(
                name, selected, `value$iv` as () -> Unit,
                hint = `spread$iv`.filterNotNull().joinToString(" · ").takeIf { it.isNotEmpty() },
                enabled = !state.connectionTestInProgress,
            )
            // Closes the replace group opened above; the two calls must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
