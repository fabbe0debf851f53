package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

/** Width of the draggable divider hit area. */
private val DIVIDER_HIT_WIDTH: Dp = DordatroSpacing.sm

/**
 * The full-width band at the top of the content pane that holds a page title,
 * an optional [subtitle] caption and the page's [actions].
 */
@Composable
fun ToolbarBand(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    titleRole: TextRole? = TextRole.Title,
    actions: List<ToolbarAction> = emptyList(),
) {
    val colors = DordatroTheme.colors
    // A null titleRole counts as non-Display and gets the compact padding.
    val displayTitle = titleRole == TextRole.Display
    // Display titles get xl above and lg below; every other role gets sm on both sides.
    val topPad = if (displayTitle) DordatroSpacing.xl else DordatroSpacing.sm
    val bottomPad = if (displayTitle) DordatroSpacing.lg else DordatroSpacing.sm
    Column(
        // The band is a flat plane painted with the surface colour.
        modifier = modifier.fillMaxWidth().background(colors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = DordatroSizes.toolbarHeight)
                .padding(
                    start = DordatroSpacing.xxxl,
                    end = DordatroSpacing.xxxl,
                    top = topPad,
                    bottom = bottomPad,
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title column take the remaining width, which pushes the actions
            // to the end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs),
            ) {
                // Marked as a heading so accessibility services treat it as the page heading.
                AppText(
                    title,
                    modifier = Modifier.semantics { heading() },
                    role = titleRole,
                    maxLines = 1,
                )
                // Only null omits the caption; an empty string still adds a caption line.
                if (subtitle != null) {
                    AppText(subtitle, role = TextRole.Caption, tone = ContentTone.Secondary, maxLines = 1)
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            ) {
                actions.forEach { action ->
                    val menu = action.menu
                    // A set menu takes precedence over onClick, so an action with both shows only
                    // the pull-down. An action with neither renders nothing and takes no slot in
                    // the row.
                    when {
                        menu != null -> PullDownButton(
                            label = action.label,
                            menu = menu,
                            style = action.style,
                            enabled = action.enabled,
                        )

                        action.onClick != null -> AppButton(
                            label = action.label,
                            onClick = action.onClick,
                            style = action.style,
                            enabled = action.enabled,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One action shown at the end of a [ToolbarBand]: a [PullDownButton] when [menu] is set,
 * otherwise a plain [AppButton] when [onClick] is set.
 */
data class ToolbarAction(
    val label: String,
    val onClick: (() -> Unit)? = null,
    val menu: (() -> List<MenuItem>)? = null,
    val style: ButtonStyle = ButtonStyle.SECONDARY,
    val enabled: Boolean = true,
)
