/*
 * Renders a hover tooltip: a Popup placed by AboveCentre holding one line of text in the theme's
 * surface colour on a rounded box of its content colour.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.dordatro.desktop.ui.design.DordatroFonts
import com.dordatro.desktop.ui.design.DordatroTheme
import com.dordatro.desktop.ui.design.cssLines

/**
 * Packed ARGB value passed to Color for the tip's drop shadow.
 */
private const val TIP_SHADOW = 0x2E000000

/** Single-line tooltip shown in a popup positioned above and centred on its anchor. */
@Composable
fun HoverTip(text: String) {
    val colors = DordatroTheme.colors
    Popup(popupPositionProvider = AboveCentre) {
        // Modifier order matters: outer padding insets the box within the popup, cssShadow comes
        // before clip so the clip does not cut it, clip comes before background to round it, and
        // inner padding spaces the text inside; maxLines 1 cuts longer text.
        Text(
            text = text,
            color = colors.surface,
            maxLines = 1,
            style = TextStyle(
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = DordatroFonts.sans,
                lineHeight = 11.5.sp,
            ).cssLines(),
            modifier = Modifier
                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp)
                .cssShadow(Color(TIP_SHADOW), offsetY = 6.dp, blur = 18.dp, corner = 8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(colors.content)
                .padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}
