/*
 * Lays out job cards as clickable tiles: one equal-height row when the available width reaches
 * JOBS_ROW_MIN, a stacked column otherwise. JobCards reads its width with BoxWithConstraints and
 * passes each model to the private JobCard, with a modifier that sets the card's share of the row
 * or its full width. Each JobCard keeps its own interaction source, which drives both the click
 * handling and the hover and focus state behind the raised look.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroTheme

/**
 * Every card carries this tag, so tests can find cards by it.
 */
const val JOB_CARD_TAG = "job-card"

// Width at which the cards sit in one row. Below it they stack into a
// single column.
private val JOBS_ROW_MIN = 560.dp
/**
 * The same gap separates cards horizontally in the row and vertically in the column.
 */
private val JOBS_GAP = 12.dp

// How far a hovered or focused card lifts.
private val JOB_LIFT = 6.dp
/**
 * This alpha is applied to black for both the ambient and spot shadow colours.
 */
private const val JOB_SHADOW = 0.14f

@Composable
fun JobCards(cards: List<JobCardModel>, modifier: Modifier = Modifier) {
    // An empty list emits nothing, so the caller's modifier is never applied.
    if (cards.isEmpty()) return
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // For example, at 600.dp the row is used, while at 400.dp the cards stack.
        if (maxWidth >= JOBS_ROW_MIN) {
            // IntrinsicSize.Min makes the row as tall as its tallest card, and fillMaxHeight
            // stretches every card to that height. weight(1f) splits the width equally: three
            // cards in 600.dp with two 12.dp gaps get 192.dp each.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(JOBS_GAP),
                verticalAlignment = Alignment.Top,
            ) {
                cards.forEach { card ->
                    JobCard(card, Modifier.weight(1f).fillMaxHeight())
                }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(JOBS_GAP),
            ) {
                // In the column each card keeps its own height.
                cards.forEach { card -> JobCard(card, Modifier.fillMaxWidth()) }
            }
        }
    }
}

@Composable
private fun JobCard(card: JobCardModel, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    // remember keeps one source per card across recompositions. It is shared by hoverable and
    // clickable, so the collected hover and focus states belong to this card.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(12.dp)
    // Lift on hover OR keyboard focus: a keyboard user focusing the card gets
    // the same elevation and highlighted edge.
    val active = hovered || focused
    // Modifier order matters. The shadow comes before clip so it is not clipped away. Background
    // and border follow clip so they fill the rounded shape. Padding comes last so it insets only
    // the text. Because indication is null, the lift and border change are the only interaction
    // feedback.
    Column(
        modifier = modifier
            .testTag(JOB_CARD_TAG)
            // The shadow uses the same shape as the clip below so it follows
            // the rounded corners.
            .shadow(
                elevation = if (active) JOB_LIFT else 0.dp,
                shape = shape,
                ambientColor = Color.Black.copy(JOB_SHADOW),
                spotColor = Color.Black.copy(JOB_SHADOW),
            )
            .clip(shape)
            .background(colors.surfaceCard)
            .border(DordatroSizes.hairline, if (active) colors.goldLine else colors.hairline, shape)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = card.onClick,
            )
            .semantics(mergeDescendants = true) {
                // Merged semantics announce title and description as one label joined by ". ".
                contentDescription = card.title + ". " + card.description
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The title is capped at two lines and the description at three, which bounds how tall any
        // card, and so the row, can grow.
        Text(
            text = card.title,
            style = DordatroTheme.type.lead,
            color = colors.content,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = card.description,
            style = DordatroTheme.type.meta,
            color = colors.contentSecondary,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
