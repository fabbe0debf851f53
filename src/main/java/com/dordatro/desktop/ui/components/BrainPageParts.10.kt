package com.dordatro.desktop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroTheme

// The empty-state note: a centred column with a mark, a title, a body line, an optional
// formats line, and optional action and progress slots.
@Composable
fun EmptyBrainNote(
    title: String,
    body: String,
    formats: String?,
    action: (@Composable () -> Unit)?,
    progress: (@Composable () -> Unit)?
) {
    val colors = DordatroTheme.colors
    val type = DordatroTheme.type

    // The 60dp bottom padding shrinks the centring area, so the whole group sits 30dp above the
    // true vertical centre.
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = 60.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ElephantMark(92.dp)
        Text(
            title,
            color = colors.content,
            style = type.pageTitle.copy(fontSize = 30.sp, fontWeight = FontWeight.Medium),
            modifier = Modifier.padding(top = 24.dp)
        )
        // The 25.6sp line height is 1.6 times the 16sp font size. The 440dp cap makes long bodies
        // wrap, and centre alignment keeps the wrapped lines centred.
        Text(
            body,
            color = colors.contentSecondary,
            style = type.lead.copy(fontSize = 16.sp, lineHeight = 25.6.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 14.dp).widthIn(max = 440.dp)
        )
        // A null value drops both the line and its 24dp gap.
        if (formats != null) {
            Text(
                formats,
                color = colors.contentFaint,
                style = type.meta.copy(fontSize = 12.sp, lineHeight = 22.sp),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 24.dp).widthIn(max = 405.dp)
            )
        }
        // The Box carries the gap, so an absent slot leaves no space behind.
        if (action != null) Box(modifier = Modifier.padding(top = 24.dp)) { action() }
        if (progress != null) Box(modifier = Modifier.padding(top = 18.dp)) { progress() }
    }
}
