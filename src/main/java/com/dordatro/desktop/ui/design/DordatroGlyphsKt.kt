package com.dordatro.desktop.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

// Icon box in dp. Line glyphs draw on a 24×24 viewport with a 1.8 stroke.
private val GLYPH_SIZE = 24.dp
/**
 * The viewport equals GLYPH_SIZE in dp, so one path unit draws as 1 dp.
 */
private const val GLYPH_VIEWPORT = 24f
private const val GLYPH_STROKE = 1.8f

// Stroke and shape variants for individual glyphs.
private const val NAV_STROKE = 1.6f
private const val NAV_STROKE_FOOT = 1.7f
private const val RAIL_CHECK_STROKE = 2.2f
private const val STEP_CHECK_STROKE = 2.6f
private const val ACT_STROKE = 1.9f
private const val STAR_POINTS = 5
private const val STAR_OUTER = 8.5f
private const val STAR_INNER = 3.6f
/**
 * This is about 4/3·(√2−1), the cubic control-point ratio for a quarter circle. For r = 8, k ≈
 * 4.42.
 */
private const val BEZIER_CIRCLE = 0.5523f

/** A circle as a single closed subpath — four cubic Béziers approximate it. */
private fun PathBuilder.circle(cx: Float, cy: Float, r: Float) {
    val k = r * BEZIER_CIRCLE // control-point offset for a circular arc
    // The path starts at the top point and runs right, bottom, left, which is clockwise with y
    // pointing down.
    moveTo(cx, cy - r)
    curveTo(cx + k, cy - r, cx + r, cy - k, cx + r, cy)
    curveTo(cx + r, cy + k, cx + k, cy + r, cx, cy + r)
    curveTo(cx - k, cy + r, cx - r, cy + k, cx - r, cy)
    curveTo(cx - r, cy - k, cx - k, cy - r, cx, cy - r)
    close()
}

/** A monochrome 24×24 line glyph drawn with the given [stroke] width. */
private fun glyph(name: String, stroke: Float, path: PathBuilder.() -> Unit): ImageVector {
    val b = ImageVector.Builder(name, GLYPH_SIZE, GLYPH_SIZE, GLYPH_VIEWPORT, GLYPH_VIEWPORT)
    val pathBuilder = PathBuilder()
    pathBuilder.path()
    // Round caps and joins keep stroke ends and corners soft at every stroke width.
    b.addPath(pathBuilder.nodes, stroke = SolidColor(Color.Black), strokeLineWidth = stroke, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    return b.build()
}

/**
 * Glyphs built through this overload get the default 1.8 stroke.
 */
private fun glyph(name: String, path: PathBuilder.() -> Unit): ImageVector = glyph(name, GLYPH_STROKE, path)

/** A monochrome filled 24×24 glyph. */
private fun filledGlyph(name: String, path: PathBuilder.() -> Unit): ImageVector {
    val b = ImageVector.Builder(name, GLYPH_SIZE, GLYPH_SIZE, GLYPH_VIEWPORT, GLYPH_VIEWPORT)
    val pathBuilder = PathBuilder()
    pathBuilder.path()
    // Filled glyphs have no stroke, so the stroke constants never affect them.
    b.addPath(pathBuilder.nodes, fill = SolidColor(Color.Black))
    return b.build()
}
