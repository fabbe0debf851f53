package com.dordatro.desktop.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroMotion
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

/**
 * A pinned chat card: a gold pin-glyph kicker on one line, the title to two lines and an
 * optional preview to two lines. Paper surfaceRaised, hover colour and a soft shadow on hover;
 * lifts -2dp on hover (flat under Reduce Motion).
 */
@Composable
fun PinnedChatCard(
    kicker: String,
    title: String,
    preview: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    val reduceMotion = LocalReduceMotion.current
    // One source feeds hover, focus and click, so hover and focus state track the same pointer and
    // keyboard events the click uses.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val focused by interaction.collectIsFocusedAsState()
    val shape = RoundedCornerShape(14.dp)
    val paper by animateColorAsState(
        if (hovered) colors.hover else colors.surfaceRaised,
        tween(260),
        label = "pcard",
    )
    // Under Reduce Motion the target is always 0dp, so the card never lifts; the colour change
    // still animates.
    val rise by animateDpAsState(
        if (hovered && !reduceMotion) (-2).dp else 0.dp,
        tween(260, easing = DordatroMotion.settle),
        label = "pcardRise",
    )
    // Order matters here. Translating first carries the shadow with the card. Shadow before clip
    // keeps it from being cut off. Clip before background rounds the fill. The focus ring comes
    // after the fill so it draws on top. Padding last keeps the whole card clickable.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .graphicsLayer { translationY = rise.toPx() }
            .shadow(
                elevation = if (hovered) 4.dp else 0.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.14f),
                spotColor = Color.Black.copy(alpha = 0.14f),
            )
            .clip(shape)
            .background(paper)
            .then(if (focused) Modifier.focusRingBorder(shape) else Modifier)
            .hoverable(interaction)
            .handCursor()
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 19.dp, vertical = 17.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            // The glyph is decorative because the kicker text beside it carries the meaning.
            Icon(
                imageVector = DordatroGlyphs.pushPin,
                contentDescription = null,
                tint = colors.gold,
                modifier = Modifier.size(15.dp),
            )
            Text(
                text = kicker,
                style = DordatroTheme.type.meta.copy(fontSize = 12.sp, lineHeight = 15.sp),
                color = colors.gold,
                maxLines = 1,
            )
        }
        Text(
            text = title,
            style = DordatroTheme.type.tab.copy(lineHeight = 23.sp),
            color = colors.content,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 9.dp),
        )
        // A null preview drops the line and its 9dp gap entirely; an empty string still takes the
        // gap.
        if (preview != null) {
            Text(
                text = preview,
                style = DordatroTheme.type.preview,
                color = colors.contentSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 9.dp),
            )
        }
    }
}
