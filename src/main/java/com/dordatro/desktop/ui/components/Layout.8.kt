package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dordatro.desktop.ui.design.DordatroIcon
import com.dordatro.desktop.ui.design.DordatroSizes
import com.dordatro.desktop.ui.design.DordatroSpacing

/** An inline icon, set to the standard icon width and tinted by [tone]. */
@Composable
fun InlineIcon(icon: DordatroIcon, tone: ContentTone? = ContentTone.Secondary, modifier: Modifier = Modifier) {
    // A null contentDescription makes accessibility services skip this icon.
    Icon(
        icon.vector,
        contentDescription = null,
        tint = tone.color(),
        modifier = modifier.width(DordatroSizes.iconSize),
    )
}

/**
 * The scaffold's padded content column: capped at the reading width when [readingMeasure] is set,
 * otherwise filling the available space.
 */
@Composable
private fun ScreenScaffoldBody(readingMeasure: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val measured = if (readingMeasure) {
        // widthIn sets only an upper bound, so narrower windows still shrink the column, while
        // fillMaxHeight keeps it full height.
        Modifier
            .widthIn(max = DordatroSizes.contentMaxReading)
            .fillMaxHeight()
    } else {
        Modifier.fillMaxSize()
    }
    // Padding follows the size modifiers, so it falls inside the capped width: the text area is
    // the reading width less two xxxl margins.
    Column(
        modifier = measured.padding(
            start = DordatroSpacing.xxxl,
            top = DordatroSpacing.xl,
            end = DordatroSpacing.xxxl,
            bottom = DordatroSpacing.xxxl,
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}
