package com.dordatro.desktop.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import com.dordatro.desktop.ui.design.DordatroShapes
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

/** Large selectable disclosure card: choice, consequence, and optional expanded content. */
@Composable
fun ChoiceCard(
    title: String,
    consequence: String,
    selected: Boolean,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    enabled: Boolean = true,
    unavailable: String? = null,
    contentVisible: Boolean = selected,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    val c = DordatroTheme.colors
    // A disabled card dims its title and consequence; the detail line is always secondary.
    val tone = if (enabled) ContentTone.Primary else ContentTone.Secondary
    Column(
        modifier
            .fillMaxWidth()
            .clip(DordatroShapes.card)
            .background(if (selected) c.surfaceCard else c.surface)
            .border(
                if (selected) DordatroSizes.focusRing else DordatroSizes.hairline,
                if (selected) c.ink else c.hairline,
                DordatroShapes.card,
            )
            .padding(DordatroSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DordatroSpacing.md),
    ) {
        // Only this header row is selectable, so clicks inside the expanded content never reselect
        // the card.
        Row(
            Modifier
                .fillMaxWidth()
                .handCursor(enabled)
                .selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onSelect),
            horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // onClick is null so only the row's selectable handles the click. This avoids handling
            // it twice and leaves the row as the single radio element for accessibility.
            RadioButton(selected = selected, onClick = null, enabled = enabled)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
                AppText(title, role = TextRole.Title, tone = tone)
                AppText(consequence, tone = tone)
                if (detail != null) AppText(detail, role = TextRole.Caption, tone = ContentTone.Secondary)
            }
        }
        // The warning sits outside the selectable row, so it shows whether or not the card is
        // enabled.
        if (unavailable != null) StatusLine(StatusKind.Warn, unavailable)
        // contentVisible defaults to selected, so content shows only under the chosen card unless
        // the caller overrides it.
        if (content != null) {
            // With reduced motion the tweens last 0 ms and the content appears or disappears at
            // once; otherwise they take 200 ms.
            val motion = if (LocalReduceMotion.current) 0 else 200
            AnimatedVisibility(
                contentVisible,
                enter = expandVertically(tween(motion)) + fadeIn(tween(motion)),
                exit = shrinkVertically(tween(motion)) + fadeOut(tween(motion)),
            ) { content() }
        }
    }
}
