package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dordatro.desktop.ui.design.DordatroTheme

// A centred note: an icon above a line of faint text.
@Composable
fun CentredNote(icon: ImageVector, text: String, modifier: Modifier = Modifier) {
    val c = DordatroTheme.colors
    // The caller's modifier comes first, then fillMaxWidth and padding.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 46.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // contentDescription is null because the icon is decorative and the text below carries the
        // meaning, so accessibility services skip it.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = c.contentFaint,
            modifier = Modifier.size(20.dp),
        )
        // TextAlign.Center keeps wrapped lines centred, since the column only centres the text
        // block as a whole.
        Text(
            text = text,
            color = c.contentFaint,
            style = DordatroTheme.type.meta.copy(fontSize = 13.5.sp),
            textAlign = TextAlign.Center,
        )
    }
}
