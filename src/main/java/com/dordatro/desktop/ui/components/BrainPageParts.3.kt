package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroTheme

// A titled row with an optional faint count, used as a section heading.
@Composable
internal fun SubHeading(
    title: String,
    count: String?,
    modifier: Modifier = Modifier,
    first: Boolean = false,
) {
    val colors = DordatroTheme.colors
    // The first heading gets 28dp of top space instead of 40dp, so the opening section sits closer
    // to the page top. Bottom alignment lines up the title and the smaller count at their lower
    // edges.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(top = if (first) 28.dp else 40.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            text = title,
            color = colors.content,
            style = DordatroTheme.type.tab.copy(fontWeight = FontWeight.Medium, lineHeight = 17.sp),
        )
        // A null count draws nothing, so no 9dp gap follows the title.
        if (count != null) {
            Text(
                text = count,
                color = colors.contentFaint,
                style = DordatroTheme.type.meta.copy(fontSize = 12.sp, lineHeight = 13.sp),
            )
        }
    }
}
