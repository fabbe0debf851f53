package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSpacing

/**
 * A titled row that reveals content beneath it when tapped. [initiallyExpanded]
 * lets the content start open; [maxContentHeight] optionally caps the height of
 * the revealed content, which then scrolls inside that cap.
 */
@Composable
fun Disclosure(
    title: String,
    modifier: Modifier = Modifier,
    initiallyExpanded: Boolean = false,
    maxContentHeight: Dp? = null,
    content: @Composable () -> Unit,
) {
    // rememberSaveable reads initiallyExpanded only on first composition, so changing it later
    // does not open or close the row.
    var expanded by rememberSaveable { mutableStateOf(initiallyExpanded) }
    Column(modifier = modifier.fillMaxWidth()) {
        ListRow(
            title = title,
            icon = if (expanded) DordatroIcon.ChevronDown else DordatroIcon.ChevronRight,
            onClick = { expanded = !expanded },
        )
        // Collapsed content leaves composition entirely, so its own remembered state and scroll
        // position restart on each reopen.
        if (expanded) {
            Column(
                // The height cap is a scroll viewport, not a fixed height: shorter
                // bodies keep their natural size up to the cap, and only longer ones
                // scroll inside it.
                modifier = Modifier
                    .then(
                        if (maxContentHeight != null) {
                            // heightIn must precede verticalScroll so the cap bounds the viewport;
                            // the scroll modifier hands its content unbounded height.
                            Modifier
                                .heightIn(max = maxContentHeight)
                                .verticalScroll(rememberScrollState())
                        } else {
                            // Without a cap the body takes its full natural height.
                            Modifier
                        },
                    )
                    .padding(start = DordatroSpacing.xl, top = DordatroSpacing.xs),
            ) {
                content()
            }
        }
    }
}
