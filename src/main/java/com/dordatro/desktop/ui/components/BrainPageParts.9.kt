package com.dordatro.desktop.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.LocalReduceMotion

// The indexing line composable, a small breathing dot shown beside a label.
// With reduced motion the dot stays at full scale.
@Composable
fun IndexingLine(text: String, modifier: Modifier = Modifier) {
    val colors = DordatroTheme.colors
    val reduceMotion = LocalReduceMotion.current
    // The transition exists only while motion is allowed; turning reduced motion on disposes it,
    // and turning it off again restarts the breath from 0.72.
    val breath = if (reduceMotion) {
        1f
    } else {
        val transition = rememberInfiniteTransition(label = "indexing")
        // Reverse repeat makes one full breath 1800 ms. At 0.72 the dot draws about 5 dp wide and
        // fades to 72% alpha.
        transition.animateFloat(
            initialValue = 0.72f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "indexingDot",
        ).value
    }
    // A polite live region lets screen readers announce a new label without interrupting current
    // speech.
    Row(
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Scale only changes drawing, so the 7 dp layout slot stays fixed and the text never
        // shifts. A 50% corner radius makes the dot a circle.
        Box(
            Modifier
                .size(7.dp)
                .scale(breath)
                .graphicsLayer { alpha = breath }
                .clip(RoundedCornerShape(50))
                .background(colors.gold),
        )
        Text(
            text = text,
            color = colors.contentSecondary,
            style = DordatroTheme.type.lead.copy(fontSize = 15.sp),
        )
    }
}
