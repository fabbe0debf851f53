package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * A compact vertical list of selectable [ListRow]s, one per [ChoiceItem].
 *
 * [onPick] carries the tapped index (0-based, parallel to [choices]). When
 * [enabled] is false the rows are not clickable.
 */
@Composable
fun ChoiceList(
    choices: List<ChoiceItem>,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Each row's lambda captures its own index, so onPick gets the position in choices; an
        // empty list yields an empty column.
        choices.forEachIndexed { index, item ->
            ListRow(
                title = item.label,
                subtitle = item.detail,
                onClick = if (enabled) ({ onPick(index) }) else null,
            )
        }
    }
}
