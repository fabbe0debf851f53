/*
 * Builds the review UI for values hidden from the cloud AI. The dialog and the panel both turn a
 * HiddenDetails into a HiddenBodyModel through rememberModel, which takes its rows and its shown
 * categories from HiddenDetailsPresentation. The panel also computes that same list of shown
 * categories, so it can turn an optional starting category into a chip index. The marker row needs
 * only the total count.
 */
package com.dordatro.desktop.features.ask

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dordatro.desktop.core.domain.chat.HiddenDetails
import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.components.AppDialog
import com.dordatro.desktop.ui.components.DialogAction
import com.dordatro.desktop.ui.components.DialogPanel
import com.dordatro.desktop.ui.components.HiddenBodyModel
import com.dordatro.desktop.ui.components.HiddenDetailsBody
import com.dordatro.desktop.ui.components.HiddenHeader
import com.dordatro.desktop.ui.components.HiddenLine
import com.dordatro.desktop.ui.components.HiddenSummaryRow
import com.dordatro.desktop.ui.components.hiddenDialogWidth

/**
 * The "Hidden from the cloud AI" summary: each hidden value with its label and the
 * placeholder sent in its place, grouped into categories
 * (People / Contact / Places / Dates / Numbers), shown in a dialog.
 */
@Composable
internal fun HiddenDetailsDialog(details: HiddenDetails, onDismiss: () -> Unit) {
    // The model is remembered against details, so it is rebuilt only when a different details
    // value arrives, not on every recomposition.
    val model = rememberModel(details)
    AppDialog(
        title = "Hidden from the cloud AI",
        onDismiss = onDismiss,
        confirm = DialogAction("Done", onDismiss),
        header = {
            HiddenHeader(title = "Hidden from the cloud AI", countLine = Strings.hiddenCountLine(details.total))
        },
        onClose = onDismiss,
        closeLabel = "Close",
        width = hiddenDialogWidth,
    ) {
        HiddenDetailsBody(model)
    }
}

/**
 * The same body as [HiddenDetailsDialog], but shown in a `DialogPanel` instead of a
 * blocking `AppDialog`.
 *
 * `initialFilter` preselects one category when it is among the categories shown.
 */
@Composable
internal fun HiddenDetailsPanel(
    details: HiddenDetails,
    initialFilter: HiddenGroup? = null,
) {
    val model = rememberModel(details)
    // This is computed the same way as the chip labels in rememberModel, so its positions match
    // the chips passed to HiddenDetailsBody.
    val groups = remember(details) { HiddenDetailsPresentation.groupsShown(HiddenDetailsPresentation.rows(details)) }
    DialogPanel(
        title = "Hidden from the cloud AI",
        onDismiss = {},
        primary = DialogAction("Done", {}),
        header = {
            HiddenHeader(title = "Hidden from the cloud AI", countLine = Strings.hiddenCountLine(details.total))
        },
        onClose = {},
        closeLabel = "Close",
        width = hiddenDialogWidth,
    ) {
        // For example, with shown groups [PEOPLE, DATES], DATES gives index 1. A category that is
        // not shown makes indexOf return -1, which becomes null, so no chip is preselected.
        val initialFilterIndex = initialFilter?.let { groups.indexOf(it).takeIf { index -> index >= 0 } }
        HiddenDetailsBody(model, initialFilterIndex)
    }
}

@Composable
private fun rememberModel(details: HiddenDetails): HiddenBodyModel = remember(details) {
    val rows = HiddenDetailsPresentation.rows(details)
    val groupsShown = HiddenDetailsPresentation.groupsShown(rows)
    HiddenBodyModel(
        total = details.total,
        chipLabels = groupsShown.map(HiddenGroup::groupName),
        rows = rows.map { row ->
            HiddenLine(
                value = row.value,
                label = row.label,
                sentAs = row.placeholder.takeIf(String::isNotEmpty)?.let(Strings::hiddenSentAs),
                groupIndex = groupsShown.indexOf(row.group),
            )
        },
        allChipLabel = "All",
        groupIconDescription = "Filter by category",
        groupIconLabel = Strings::hiddenFilterLabel,
        cleanMessage = "Dordatro checked the question and its sources before sending. Nothing needed hiding.",
        emptyMessage = "Nothing in this category.",
        notListedLine = HiddenDetailsPresentation.notListed(details)
            .takeIf { it > 0 }
            ?.let(Strings::askHiddenNotListed),
    )
}

/**
 * The marker row under a reply that opens the review of hidden values.
 */
@Composable
internal fun HiddenMarkerRow(total: Int, onClick: () -> Unit, modifier: Modifier = Modifier) =
    HiddenSummaryRow(
        summary = Strings.hiddenCountLine(total),
        review = "Review",
        description = Strings.hiddenMarkerDescription(total),
        onClick = onClick,
        modifier = modifier,
    )

/**
 * Because this when returns a value with no else branch, it must cover every HiddenGroup. Adding a
 * new group therefore needs a new label here before the code compiles.
 */
private fun HiddenGroup.groupName(): String = when (this) {
    HiddenGroup.PEOPLE -> "People"
    HiddenGroup.CONTACT -> "Contact"
    HiddenGroup.PLACES -> "Places"
    HiddenGroup.DATES -> "Dates"
    HiddenGroup.NUMBERS -> "Numbers"
}
