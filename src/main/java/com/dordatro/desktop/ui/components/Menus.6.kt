package com.dordatro.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dordatro.desktop.ui.design.DordatroTheme

// Leading icon and tile sizes.
private val ROW_ICON = 20.dp
private val TILE = 28.dp
private val TILE_CORNER = 7.dp

/** The leading tile or icon of a menu row; nothing when the item has neither. */
@Composable
private fun MenuLeading(item: MenuItem) {
    val colors = DordatroTheme.colors
    val tile = item.tile
    val icon = item.icon
    when {
        // A tile takes precedence over an icon, so an item carrying both shows only its tile.
        tile != null -> MenuTile(tile)
        icon != null -> Icon(
            imageVector = icon.vector,
            contentDescription = null,
            // A neutral (content-secondary) glyph by default;
            // a destructive entry reads in the error accent.
            tint = if (item.destructive) colors.signalError else colors.contentSecondary,
            modifier = Modifier.size(ROW_ICON),
        )
    }
}

/** The label + optional subtitle column. */
@Composable
private fun MenuLabels(item: MenuItem, modifier: Modifier) {
    val colors = DordatroTheme.colors
    Column(modifier = modifier) {
        // The label goes to medium weight only when a subtitle follows, which sets it apart from
        // the caption line; a lone label stays normal weight.
        Text(
            item.label,
            style = DordatroTheme.type.body.copy(
                fontWeight = if (item.subtitle != null) androidx.compose.ui.text.font.FontWeight.Medium else androidx.compose.ui.text.font.FontWeight.Normal,
            ),
            color = if (item.destructive) colors.signalError else colors.content,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The second line is composed only when a subtitle is non-null, so rows without one stay a
        // single line high.
        item.subtitle?.let {
            Text(
                it,
                style = DordatroTheme.type.caption.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Normal),
                color = colors.contentSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** The compact tile glyph — a rounded ink-wash box. */
@Composable
private fun MenuTile(text: String) {
    val colors = DordatroTheme.colors
    // Clip comes before background so the ink wash fills only the rounded shape; the other order
    // would paint square corners.
    Box(
        modifier = Modifier
            .size(TILE)
            .clip(RoundedCornerShape(TILE_CORNER))
            .background(colors.inkWash),
        contentAlignment = Alignment.Center,
    ) {
        // A single line with the default clipping overflow, so text wider than the tile is cut off
        // rather than ellipsized.
        Text(
            text,
            style = DordatroTheme.type.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold),
            color = colors.ink,
            maxLines = 1,
        )
    }
}
