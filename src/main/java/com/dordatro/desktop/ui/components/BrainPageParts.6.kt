package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.design.DordatroGlyphs
import com.dordatro.desktop.ui.design.DordatroTheme

// Search field: the border turns gold while focused, and the placeholder shows only while the value is empty.
@Composable
fun PageSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    val colors = DordatroTheme.colors
    // Remembered so focus state survives recomposition. The same source is passed to
    // BasicTextField, which is what lets the border follow focus.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Clip and border share one shape, so the outline follows the clipped corners.
    val focusShape = RoundedCornerShape(8.dp)
    Row(
        modifier = modifier
            .height(34.dp)
            .clip(focusShape)
            .background(colors.surfaceCard)
            .border(1.dp, if (focused) colors.goldLine else colors.hairline, focusShape)
            .padding(horizontal = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative only; the text field carries the accessible label.
        Icon(
            DordatroGlyphs.searchLine,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = colors.contentFaint,
        )
        // Takes the width left after the icon and the 9dp gap.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (value.isEmpty()) {
                Text(
                    placeholder,
                    color = colors.contentFaint,
                    maxLines = 1,
                    style = DordatroTheme.type.meta.copy(fontSize = 12.5.sp),
                )
            }
            // Drawn after the placeholder, so it sits on top in the Box. Both use the 12.5sp meta
            // style, so the hint lines up with typed text. The placeholder becomes the content
            // description because the hint disappears once there is text.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
                textStyle = DordatroTheme.type.meta.copy(color = colors.content, fontSize = 12.5.sp),
                keyboardOptions = KeyboardOptions.Default,
                singleLine = true,
                cursorBrush = SolidColor(colors.ink),
                interactionSource = interaction,
            )
        }
    }
}
