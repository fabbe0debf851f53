/*
 * Builds the app's icon set as Compose ImageVector values on a 24x24 grid, each painted in plain
 * black. glyph and filledGlyph wrap ImageVector.Builder with one path, stroked only or filled
 * only. The circle extension lets any path-building block add a full circle. DordatroGlyphs holds
 * every icon as a val, so each path is built once, when the object is first used. Each block then
 * reuses the same PathBuilder calls, where every moveTo starts a new subpath and y grows downward.
 */
package com.dordatro.desktop.ui.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** Builds a 24x24 stroked line icon with round caps and joins. */
@Suppress("MagicNumber")
internal fun glyph(
    name: String,
    strokeWidth: Float = 1.8f,
    block: PathBuilder.() -> Unit,
): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Only a stroke is set, so closed shapes stay hollow outlines. The 24-unit viewport
        // matches the 24 dp size, so at default size one path unit is one dp.
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
            pathBuilder = block,
        )
    }.build()

/** Builds a 24x24 filled icon (no stroke). */
@Suppress("MagicNumber")
internal fun filledGlyph(
    name: String,
    block: PathBuilder.() -> Unit,
): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        // Only a fill is set and there is no stroke, so every part of the icon must be drawn as a
        // closed area; a bare line segment would leave no mark.
        path(
            fill = SolidColor(Color.Black),
            pathBuilder = block,
        )
    }.build()

/** Adds a circle centred at ([centreX], [centreY]) with [radius] to the path. */
@Suppress("MagicNumber")
internal fun PathBuilder.circle(
    centreX: Float,
    centreY: Float,
    radius: Float,
) {
    // Starts at the rightmost point. A single arc whose end equals its start draws nothing, so the
    // circle is split into two half arcs. For circle(12f, 12f, 4f) the path goes from (16, 12)
    // through the bottom to (8, 12), then through the top back to (16, 12).
    moveTo(centreX + radius, centreY)
    arcTo(radius, radius, 0f, false, true, centreX - radius, centreY)
    arcTo(radius, radius, 0f, false, true, centreX + radius, centreY)
    // Closing ends the subpath at its start point, so the stroke joins there with no cap, and
    // later commands in the caller's block need their own moveTo.
    close()
}

/**
 * Dordatro's icon set: line icons on a 24x24 grid built with [glyph], plus one filled icon built
 * with [filledGlyph].
 */
object DordatroGlyphs {

    // --- Brand & object glyphs -------------------------------------------------------------

    /** A generic document: page with a folded corner. */
    @Suppress("MagicNumber")
    val document: ImageVector =
        glyph("DordatroDocument") {
            // The outline runs from the fold's top corner round the page to (17.5, 6.5), and close
            // draws the diagonal cut back to (14.5, 3.5). The second subpath draws the fold's
            // inner corner.
            moveTo(14.5f, 3.5f); lineTo(6.5f, 3.5f); lineTo(6.5f, 20.5f); lineTo(17.5f, 20.5f); lineTo(17.5f, 6.5f); close()
            moveTo(14.5f, 3.5f); lineTo(14.5f, 6.5f); lineTo(17.5f, 6.5f)
        }

    /** A folder. */
    @Suppress("MagicNumber")
    val folder: ImageVector =
        glyph("DordatroFolder") {
            // The tab runs along y = 6 from x 3.5 to 9.5, then slopes down to the body's top edge
            // at (11.5, 8.5).
            moveTo(3.5f, 6f); lineTo(9.5f, 6f); lineTo(11.5f, 8.5f); lineTo(20.5f, 8.5f); lineTo(20.5f, 18.5f); lineTo(3.5f, 18.5f); close()
        }

    /** Ruled lines on a page. */
    @Suppress("MagicNumber")
    val page: ImageVector =
        glyph("DordatroPage") {
            // Each ruled line is 5 units wide and the lines sit 3.5 units apart, centred across
            // the page.
            moveTo(6.5f, 3.5f); lineTo(17.5f, 3.5f); lineTo(17.5f, 20.5f); lineTo(6.5f, 20.5f); close()
            moveTo(9.5f, 9f); lineTo(14.5f, 9f)
            moveTo(9.5f, 12.5f); lineTo(14.5f, 12.5f)
            moveTo(9.5f, 16f); lineTo(14.5f, 16f)
        }

    /** A pair of brackets around a short mark. */
    @Suppress("MagicNumber")
    val citation: ImageVector =
        glyph("DordatroCitation") {
            // Each bracket's open side faces the middle, and a 2-unit mark sits between them at
            // the centre.
            moveTo(10f, 4.5f); lineTo(7f, 4.5f); lineTo(7f, 19.5f); lineTo(10f, 19.5f)
            moveTo(14f, 4.5f); lineTo(17f, 4.5f); lineTo(17f, 19.5f); lineTo(14f, 19.5f)
            moveTo(12f, 11f); lineTo(12f, 13f)
        }

    /** A sun: disc with eight rays. */
    @Suppress("MagicNumber")
    val appearance: ImageVector =
        glyph("DordatroAppearance") {
            // The disc has radius 4 and each ray runs from radius 6.5 to 8.5, which leaves a
            // 2.5-unit gap. Ray i points at i times 45 degrees. For i = 2, the angle is 90
            // degrees, which points down because y grows downward, so the ray runs from (12, 18.5)
            // to (12, 20.5).
            circle(12f, 12f, 4f)
            for (i in 0 until 8) {
                val cos = cos(Math.toRadians(i * 45.0)).toFloat()
                val sin = sin(Math.toRadians(i * 45.0)).toFloat()
                moveTo(12f + 6.5f * cos, 12f + 6.5f * sin)
                lineTo(12f + 8.5f * cos, 12f + 8.5f * sin)
            }
        }

    /** A clock face. */
    @Suppress("MagicNumber")
    val clock: ImageVector =
        glyph("DordatroClock") {
            // The hands form one polyline through the centre, so the round join makes a single
            // corner where they meet.
            circle(12f, 12f, 8f)
            moveTo(12f, 7.5f); lineTo(12f, 12f); lineTo(15.5f, 13.5f)
        }

    /** A shield with a tick. */
    @Suppress("MagicNumber")
    val shield: ImageVector =
        glyph("DordatroShield") {
            // The two cubics mirror each other about x = 12 and meet at the bottom point (12,
            // 20.5). Close draws the left edge's last step back to the top, and the tick is a
            // separate open subpath.
            moveTo(12f, 3.5f); lineTo(19f, 6.2f); lineTo(19f, 11.5f)
            curveTo(19f, 15.9f, 16.1f, 19.3f, 12f, 20.5f)
            curveTo(7.9f, 19.3f, 5f, 15.9f, 5f, 11.5f)
            lineTo(5f, 6.2f); close()
            moveTo(8.9f, 11.9f); lineTo(11.2f, 14.2f); lineTo(15.3f, 9.8f)
        }

    /** A sidebar frame with its rail marked. */
    @Suppress("MagicNumber")
    val sidebarLeft: ImageVector =
        glyph("DordatroSidebarLeft") {
            // Each quadTo uses the sharp corner as its control point, which rounds all four
            // corners with a 2.5-unit radius. The rail divider at x = 9.5 spans the frame's full
            // height.
            moveTo(6f, 5f); lineTo(18f, 5f); quadTo(20.5f, 5f, 20.5f, 7.5f)
            lineTo(20.5f, 16.5f); quadTo(20.5f, 19f, 18f, 19f); lineTo(6f, 19f)
            quadTo(3.5f, 19f, 3.5f, 16.5f); lineTo(3.5f, 7.5f); quadTo(3.5f, 5f, 6f, 5f); close()
            moveTo(9.5f, 5f); lineTo(9.5f, 19f)
        }

    /** A map pin. */
    @Suppress("MagicNumber")
    val pin: ImageVector =
        glyph("DordatroPin") {
            // The circle's bottom is at y = 8.5 + 4.5 = 13, exactly where the stem begins, so the
            // stem meets the head.
            circle(12f, 8.5f, 4.5f)
            moveTo(12f, 13f); lineTo(12f, 20.5f)
        }

    /** Two people silhouettes. */
    @Suppress("MagicNumber")
    val team: ImageVector =
        glyph("DordatroTeam") {
            // The front figure has a head and symmetric shoulders. The figure behind is drawn only
            // as open arcs on the right, so its lines never cross the front figure.
            circle(9f, 8f, 3.2f)
            moveTo(3f, 19.5f); curveTo(3f, 16f, 5.7f, 13.8f, 9f, 13.8f); curveTo(12.3f, 13.8f, 15f, 16f, 15f, 19.5f)
            moveTo(15.2f, 5.1f); curveTo(16.9f, 5.3f, 18.2f, 6.6f, 18.2f, 8.2f); curveTo(18.2f, 9.8f, 16.9f, 11.1f, 15.2f, 11.3f)
            moveTo(17.2f, 14.2f); curveTo(19.5f, 14.9f, 21f, 16.9f, 21f, 19.5f)
        }

    /** Books on a shelf. */
    @Suppress("MagicNumber")
    val library: ImageVector =
        glyph("DordatroLibrary") {
            // The second book has no close because its left side is the first book's right edge at
            // x = 8. The third book is a tilted parallelogram with opposite sides equal: (3.3,
            // -0.9) and (3.5, 13.3). The shelf line is 1 unit below the books.
            moveTo(4.5f, 4.5f); lineTo(8f, 4.5f); lineTo(8f, 19.5f); lineTo(4.5f, 19.5f); close()
            moveTo(8f, 7f); lineTo(11.5f, 7f); lineTo(11.5f, 19.5f); lineTo(8f, 19.5f)
            moveTo(13.2f, 6.2f); lineTo(16.5f, 5.3f); lineTo(20f, 18.6f); lineTo(16.7f, 19.5f); close()
            moveTo(3.5f, 20.5f); lineTo(20.5f, 20.5f)
        }

    /**
     * Both pages start and end on the spine at x = 12. The outline runs from the spine top (12,
     * 6.5) round the left page to the spine bottom (12, 20), then round the right page and closes
     * back at the start. A separate subpath draws the spine.
     */
    @Suppress("MagicNumber")
    val markBook: ImageVector = glyph("DordatroMarkBook") {
        moveTo(12f, 6.5f); curveTo(10f, 5f, 7f, 4.6f, 4f, 5f); lineTo(4f, 18.5f)
        curveTo(7f, 18.1f, 10f, 18.5f, 12f, 20f); curveTo(14f, 18.5f, 17f, 18.1f, 20f, 18.5f)
        lineTo(20f, 5f); curveTo(17f, 4.6f, 14f, 5f, 12f, 6.5f); close(); moveTo(12f, 6.5f); lineTo(12f, 20f)
    }

    /**
     * The outline starts at the left of the neck, sweeps over the bulb to (15, 14.6), drops to the
     * base at y = 17 and closes. The bottom bar at y = 20 is separate.
     */
    @Suppress("MagicNumber")
    val markBulb: ImageVector = glyph("DordatroMarkBulb") {
        moveTo(9f, 14.6f); curveTo(7.2f, 13.4f, 6f, 11.4f, 6f, 9.3f); curveTo(6f, 5.9f, 8.7f, 3.5f, 12f, 3.5f)
        curveTo(15.3f, 3.5f, 18f, 5.9f, 18f, 9.3f); curveTo(18f, 11.4f, 16.8f, 13.4f, 15f, 14.6f)
        lineTo(15f, 17f); lineTo(9f, 17f); close(); moveTo(9.5f, 20f); lineTo(14.5f, 20f)
    }

    /**
     * The needle is a rhombus that is point-symmetric about (12, 12): (15.5, 8.5) pairs with (8.5,
     * 15.5), and (13.2, 13.2) pairs with (10.8, 10.8). Its tips point to the upper right and lower
     * left.
     */
    @Suppress("MagicNumber")
    val markCompass: ImageVector = glyph("DordatroMarkCompass") {
        circle(12f, 12f, 8.5f); moveTo(15.5f, 8.5f); lineTo(13.2f, 13.2f); lineTo(8.5f, 15.5f); lineTo(10.8f, 10.8f); close()
    }

    /**
     * Two cubics run between the leaf's tips at (5, 19) and (19, 5). The vein then starts again at
     * the base and follows the diagonal up to (13.5, 10.5).
     */
    @Suppress("MagicNumber")
    val markLeaf: ImageVector = glyph("DordatroMarkLeaf") {
        moveTo(5f, 19f); curveTo(5f, 11f, 10f, 5f, 19f, 5f); curveTo(19f, 14f, 13f, 19f, 5f, 19f)
        close(); moveTo(5f, 19f); lineTo(13.5f, 10.5f)
    }

    /**
     * The ten vertices alternate between outer radius 8.5 and inner radius 3.6, stepping 36
     * degrees from -90, which points up. The centre y of 12.6 shifts the star down by 0.6, so its
     * extent of about 4.1 to 19.5 sits nearer the grid's middle. For i = 1, the radius is 3.6 at
     * -54 degrees, giving about (14.1, 9.7).
     */
    @Suppress("MagicNumber")
    val markStar: ImageVector = glyph("DordatroMarkStar") {
        for (i in 0 until 10) {
            val r = if (i % 2 == 0) 8.5f else 3.6f
            val a = Math.toRadians(-90.0 + i * 180.0 / 5)
            val x = 12f + r * cos(a).toFloat()
            val y = 12.6f + r * sin(a).toFloat()
            // Only the first vertex (12, 4.1) starts the subpath. The close after the loop joins
            // the last inner vertex back to it.
            if (i == 0) moveTo(x, y) else lineTo(x, y)
        }
        close()
    }

    @Suppress("MagicNumber")
    val markArchive: ImageVector = glyph("DordatroMarkArchive") {
        // The body has no top edge of its own and reuses the lid's bottom at y = 9. The short bar
        // at y = 12.5 is the label slot.
        moveTo(3.5f, 5f); lineTo(20.5f, 5f); lineTo(20.5f, 9f); lineTo(3.5f, 9f); close()
        moveTo(5f, 9f); lineTo(5f, 19.5f); lineTo(19f, 19.5f); lineTo(19f, 9f)
        moveTo(10f, 12.5f); lineTo(14f, 12.5f)
    }

    @Suppress("MagicNumber")
    val markQuill: ImageVector = glyph("DordatroMarkQuill") {
        // The feather is closed between its tip (19, 4.5) and (7, 17). The shaft is a separate
        // line that runs from outside the feather into it.
        moveTo(19f, 4.5f); curveTo(12f, 5f, 7.5f, 10f, 7f, 17f); curveTo(11.5f, 16.5f, 16.5f, 12.5f, 19f, 4.5f)
        close(); moveTo(4.5f, 20f); lineTo(13f, 11f)
    }

    @Suppress("MagicNumber")
    val markGlobe: ImageVector = glyph("DordatroMarkGlobe") {
        // The lens-shaped meridian passes through the circle's top (12, 3.5) and bottom (12,
        // 20.5). The equator's ends at x 3.5 and 20.5 touch the circle's sides.
        circle(12f, 12f, 8.5f)
        moveTo(12f, 3.5f); curveTo(9f, 6f, 9f, 18f, 12f, 20.5f); curveTo(15f, 18f, 15f, 6f, 12f, 3.5f)
        moveTo(3.5f, 12f); lineTo(20.5f, 12f)
    }

    @Suppress("MagicNumber")
    val markFlask: ImageVector = glyph("DordatroMarkFlask") {
        // The rim bar is its own subpath. The body is an open outline that runs from the left neck
        // down, round the two rounded bottom corners, and back up the right neck. The liquid level
        // is drawn at y = 14.5.
        moveTo(9.5f, 3.5f); lineTo(14.5f, 3.5f); moveTo(10.5f, 3.5f); lineTo(10.5f, 8.8f)
        lineTo(5.6f, 17.8f); curveTo(5f, 19.1f, 5.8f, 20.5f, 7.2f, 20.5f); lineTo(16.8f, 20.5f)
        curveTo(18.2f, 20.5f, 19f, 19.1f, 18.4f, 17.8f); lineTo(13.5f, 8.8f); lineTo(13.5f, 3.5f)
        moveTo(7.8f, 14.5f); lineTo(16.2f, 14.5f)
    }

    @Suppress("MagicNumber")
    val markBriefcase: ImageVector = glyph("DordatroMarkBriefcase") {
        // The handle starts and ends on the body's top edge at x 9 and 15, with cubic corners. The
        // seam crosses the full width at y = 13.
        moveTo(3.5f, 8f); lineTo(20.5f, 8f); lineTo(20.5f, 19.5f); lineTo(3.5f, 19.5f); close()
        moveTo(9f, 8f); lineTo(9f, 6f); curveTo(9f, 5f, 9.7f, 4.5f, 10.5f, 4.5f); lineTo(13.5f, 4.5f)
        curveTo(14.3f, 4.5f, 15f, 5f, 15f, 6f); lineTo(15f, 8f); moveTo(3.5f, 13f); lineTo(20.5f, 13f)
    }

    @Suppress("MagicNumber")
    val markBookmark: ImageVector = glyph("DordatroMarkBookmark") {
        // The notch vertex (12, 16.5) sits 4 units above the two bottom corners.
        moveTo(7f, 3.5f); lineTo(17f, 3.5f); lineTo(17f, 20.5f); lineTo(12f, 16.5f); lineTo(7f, 20.5f); close()
    }

    @Suppress("MagicNumber")
    val markMountain: ImageVector = glyph("DordatroMarkMountain") {
        // The ridge has two peaks, (10, 8.5) and (16, 10.5), with a dip at (13.5, 14). The sun's
        // circle ends at y = 7.1, above the right peak, so it stays detached.
        moveTo(3.5f, 19f); lineTo(10f, 8.5f); lineTo(13.5f, 14f); lineTo(16f, 10.5f); lineTo(20.5f, 19f); close()
        circle(16.5f, 5.5f, 1.6f)
    }

    // --- Navigation, control & action glyphs -----------------------------------------------

    @Suppress("MagicNumber")
    val navHome: ImageVector = glyph("DordatroNavHome", 1.6f) {
        // The roof and walls are separate open subpaths. The walls start at y = 10, below the roof
        // line, so there is no top edge under the roof.
        moveTo(4f, 11f); lineTo(12f, 4f); lineTo(20f, 11f)
        moveTo(6f, 10f); lineTo(6f, 19f); lineTo(18f, 19f); lineTo(18f, 10f)
    }

    @Suppress("MagicNumber")
    val navSettings: ImageVector = glyph("DordatroNavSettings", 1.6f) {
        // Two concentric circles, radius 3 and 8.5.
        circle(12f, 12f, 3f); circle(12f, 12f, 8.5f)
    }

    @Suppress("MagicNumber")
    val navUpgrade: ImageVector = glyph("DordatroNavUpgrade", 1.6f) {
        // The shaft and head are separate subpaths. The head is one polyline, so its apex gets a
        // round join.
        moveTo(12f, 19f); lineTo(12f, 5f); moveTo(6f, 11f); lineTo(12f, 5f); lineTo(18f, 11f)
    }

    @Suppress("MagicNumber")
    val navSignIn: ImageVector = glyph("DordatroNavSignIn", 1.6f) {
        circle(12f, 8.5f, 3.5f)
        // The shoulders are two mirrored cubics that meet under the head at (12, 14). The head
        // circle ends at y = 12, leaving a 2-unit neck gap.
        moveTo(5f, 19.5f); curveTo(5.8f, 15.9f, 8.6f, 14f, 12f, 14f); curveTo(15.4f, 14f, 18.2f, 15.9f, 19f, 19.5f)
    }

    @Suppress("MagicNumber")
    val navShield: ImageVector = glyph("DordatroNavShield", 1.7f) {
        // The outline is the same style as shield, without the tick. Close draws the left top edge
        // from (19, 6) back to (12, 3.5).
        moveTo(12f, 3.5f); lineTo(5f, 6f); lineTo(5f, 12f); curveTo(5f, 16.5f, 8f, 19.6f, 12f, 20.5f)
        curveTo(16f, 19.6f, 19f, 16.5f, 19f, 12f); lineTo(19f, 6f); close()
    }

    @Suppress("MagicNumber")
    val chevronsUpDown: ImageVector = glyph("DordatroChevronsUpDown", 2.0f) {
        // The chevrons' apexes sit at y 6 and 18, and their open ends are 4 units apart, at y 10
        // and 14.
        moveTo(8f, 10f); lineTo(12f, 6f); lineTo(16f, 10f); moveTo(8f, 14f); lineTo(12f, 18f); lineTo(16f, 14f)
    }

    @Suppress("MagicNumber")
    val plus: ImageVector = glyph("DordatroPlus", 2.3f) {
        // The arms are 14 units long and cross at the centre.
        moveTo(12f, 5f); lineTo(12f, 19f); moveTo(5f, 12f); lineTo(19f, 12f)
    }

    @Suppress("MagicNumber")
    val chat: ImageVector = glyph("DordatroChat", 1.6f) {
        // The bubble's bottom edge stops at x = 9, and the tail goes to (4, 20). Close then draws
        // the left side straight up to (4, 5).
        moveTo(4f, 5f); lineTo(20f, 5f); lineTo(20f, 16f); lineTo(9f, 16f); lineTo(4f, 20f); close()
    }

    @Suppress("MagicNumber")
    val upload: ImageVector = glyph("DordatroUpload", 1.9f) {
        // The arrow tip is at y = 4. The tray is open at the top, and its sides rise to y = 16,
        // level with the shaft's foot.
        moveTo(12f, 16f); lineTo(12f, 4f); moveTo(7f, 9f); lineTo(12f, 4f); lineTo(17f, 9f)
        moveTo(4f, 16f); lineTo(4f, 19f); lineTo(20f, 19f); lineTo(20f, 16f)
    }

    @Suppress("MagicNumber")
    val sort: ImageVector = glyph("DordatroSort") {
        // The three lines are centred on x = 12 with widths 16, 10 and 4.
        moveTo(4f, 7f); lineTo(20f, 7f); moveTo(7f, 12f); lineTo(17f, 12f); moveTo(10f, 17f); lineTo(14f, 17f)
    }

    @Suppress("MagicNumber")
    val arrowRight: ImageVector = glyph("DordatroArrowRight", 2.2f) {
        // The shaft ends at the arrowhead's tip (18, 12), so the two meet at one point.
        moveTo(5f, 12f); lineTo(18f, 12f); moveTo(12f, 6f); lineTo(18f, 12f); lineTo(12f, 18f)
    }

    @Suppress("MagicNumber")
    val warnTriangle: ImageVector = glyph("DordatroWarnTriangle", 2.0f) {
        // The short segment at y = 17.2 is 0.01 long. Its round caps turn it into a dot about as
        // wide as the 2.0 stroke.
        moveTo(12f, 4f); lineTo(2.5f, 20f); lineTo(21.5f, 20f); close()
        moveTo(12f, 10f); lineTo(12f, 14f)
        moveTo(12f, 17.2f); lineTo(12.01f, 17.2f)
    }

    @Suppress("MagicNumber")
    val closeX: ImageVector = glyph("DordatroCloseX", 2.1f) {
        // Two diagonals cross at the centre.
        moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f)
    }

    @Suppress("MagicNumber")
    val chevronSmall: ImageVector = glyph("DordatroChevronSmall", 2.2f) {
        // A single downward chevron with its apex at (12, 15).
        moveTo(7f, 10f); lineTo(12f, 15f); lineTo(17f, 10f)
    }

    /** A push pin, drawn filled. */
    @Suppress("MagicNumber")
    val pushPin: ImageVector = filledGlyph("DordatroPushPin") {
        // The head is a closed shape. The stem is a closed rectangle 1.6 units wide, because a
        // fill-only path can't draw a plain line.
        moveTo(9f, 4f); lineTo(15f, 4f); lineTo(14f, 10f); lineTo(17f, 13f); lineTo(7f, 13f); lineTo(10f, 10f); close()
        moveTo(11.2f, 13f); lineTo(12.8f, 13f); lineTo(12.8f, 20f); lineTo(11.2f, 20f); close()
    }

    @Suppress("MagicNumber")
    val pushPinOutline: ImageVector = glyph("DordatroPushPinOutline", 1.7f) {
        // The head is the same as pushPin's, drawn as an outline. Here the stem is a plain stroked
        // line.
        moveTo(9f, 4f); lineTo(15f, 4f); lineTo(14f, 10f); lineTo(17f, 13f); lineTo(7f, 13f); lineTo(10f, 10f); close()
        moveTo(12f, 13f); lineTo(12f, 20f)
    }

    @Suppress("MagicNumber")
    val sendUp: ImageVector = glyph("DordatroSendUp", 2.2f) {
        // This is the same shape as navUpgrade, with a heavier stroke and a wider head that spans
        // x 5 to 19.
        moveTo(12f, 19f); lineTo(12f, 5f); moveTo(5f, 12f); lineTo(12f, 5f); lineTo(19f, 12f)
    }

    @Suppress("MagicNumber")
    val searchLine: ImageVector = glyph("DordatroSearchLine", 1.6f) {
        // The handle starts at (16, 16). The circle's rim on that diagonal is at about 11 + 7 /
        // 1.414 = 15.95, so the handle meets the lens.
        circle(11f, 11f, 7f); moveTo(20f, 20f); lineTo(16f, 16f)
    }

    @Suppress("MagicNumber")
    val teamPeople: ImageVector = glyph("DordatroTeamPeople", 1.7f) {
        // The second figure is smaller, with a head of radius 2.5 and only its right shoulder
        // drawn, so it never crosses the front figure.
        circle(9f, 8.5f, 3.2f)
        moveTo(3.5f, 19f); curveTo(4.1f, 15.8f, 6.3f, 14f, 9f, 14f); curveTo(11.7f, 14f, 13.9f, 15.8f, 14.5f, 19f)
        circle(17f, 9.5f, 2.5f)
        moveTo(15.8f, 14.2f); curveTo(18.1f, 14.4f, 19.8f, 16f, 20.4f, 19f)
    }

    @Suppress("MagicNumber")
    val teamJoin: ImageVector = glyph("DordatroTeamJoin", 1.7f) {
        // The shoulder curve stops at (13.5, 15.2) and leaves room for the plus sign, whose arms
        // reach 3 units from (18, 17).
        circle(10f, 8.5f, 3.2f)
        moveTo(4.5f, 19f); curveTo(5.1f, 15.8f, 7.3f, 14f, 10f, 14f); curveTo(11.4f, 14f, 12.6f, 14.5f, 13.5f, 15.2f)
        moveTo(18f, 14f); lineTo(18f, 20f); moveTo(15f, 17f); lineTo(21f, 17f)
    }

    @Suppress("MagicNumber")
    val infoCircle: ImageVector = glyph("DordatroInfoCircle", 1.8f) {
        // The dot at y = 7.6 uses the same 0.01-long round-capped segment as warnTriangle.
        circle(12f, 12f, 8.5f); moveTo(12f, 11f); lineTo(12f, 16f); moveTo(12f, 7.6f); lineTo(12.01f, 7.6f)
    }

    @Suppress("MagicNumber")
    val download: ImageVector = glyph("DordatroDownload", 1.8f) {
        // The arrow's tip is at y = 15, and the base line at y = 19 is separate from it.
        moveTo(12f, 4f); lineTo(12f, 15f); moveTo(7f, 10f); lineTo(12f, 15f); lineTo(17f, 10f)
        moveTo(5f, 19f); lineTo(19f, 19f)
    }

    @Suppress("MagicNumber")
    val eye: ImageVector = glyph("DordatroEye", 1.8f) {
        // On each curve, the first control point equals the start point, which keeps the eye's
        // corners at (2.5, 12) and (21.5, 12) pointed.
        moveTo(2.5f, 12f); curveTo(2.5f, 12f, 6f, 5.5f, 12f, 5.5f); curveTo(18f, 5.5f, 21.5f, 12f, 21.5f, 12f)
        curveTo(21.5f, 12f, 18f, 18.5f, 12f, 18.5f); curveTo(6f, 18.5f, 2.5f, 12f, 2.5f, 12f); close()
        circle(12f, 12f, 2.8f)
    }

    @Suppress("MagicNumber")
    val external: ImageVector = glyph("DordatroExternal", 1.9f) {
        // The box is left open at its top-right corner. This leaves space for the arrow, whose
        // corner is at (19, 5).
        moveTo(14f, 5f); lineTo(19f, 5f); lineTo(19f, 10f); moveTo(19f, 5f); lineTo(10f, 14f)
        moveTo(18f, 14f); lineTo(18f, 19f); lineTo(5f, 19f); lineTo(5f, 6f); lineTo(10f, 6f)
    }

    @Suppress("MagicNumber")
    val shieldCheck: ImageVector = glyph("DordatroShieldCheck", 1.7f) {
        // The outline and tick are like shield's, slightly taller (3.3 to 20.7) and with a thinner
        // stroke.
        moveTo(12f, 3.3f); lineTo(5f, 5.9f); lineTo(5f, 12.1f); curveTo(5f, 16.6f, 7.9f, 19.6f, 12f, 20.7f)
        curveTo(16.1f, 19.6f, 19f, 16.6f, 19f, 12.1f); lineTo(19f, 5.9f); close()
        moveTo(9.2f, 12.2f); lineTo(11.2f, 14.2f); lineTo(14.8f, 10.3f)
    }

    @Suppress("MagicNumber")
    val lock: ImageVector = glyph("DordatroLock", 1.7f) {
        // The body's corners use quadTo with a 2.2-unit radius. The shackle is one cubic with its
        // controls at y = 3.2, and its legs end on the body's top edge at y = 10.5.
        moveTo(7.2f, 10.5f); lineTo(16.8f, 10.5f); quadTo(19f, 10.5f, 19f, 12.7f)
        lineTo(19f, 17.8f); quadTo(19f, 20f, 16.8f, 20f); lineTo(7.2f, 20f)
        quadTo(5f, 20f, 5f, 17.8f); lineTo(5f, 12.7f); quadTo(5f, 10.5f, 7.2f, 10.5f); close()
        moveTo(8.5f, 10.5f); lineTo(8.5f, 7.8f); curveTo(8.5f, 3.2f, 15.5f, 3.2f, 15.5f, 7.8f); lineTo(15.5f, 10.5f)
    }

    /** A checkmark. */
    @Suppress("MagicNumber")
    val railCheck: ImageVector = glyph("DordatroRailCheck", 2.2f) {
        // This path is identical to stepCheck; the two icons differ only in stroke width.
        moveTo(5.5f, 12.5f); lineTo(9.7f, 16.7f); lineTo(18.5f, 8.0f)
    }

    /** A checkmark with a heavier stroke. */
    @Suppress("MagicNumber")
    val stepCheck: ImageVector = glyph("DordatroStepCheck", 2.6f) {
        moveTo(5.5f, 12.5f); lineTo(9.7f, 16.7f); lineTo(18.5f, 8.0f)
    }

    // --- Act icons -------------------------------------------------------------------------

    /** Magnifier. */
    @Suppress("MagicNumber")
    val actInspect: ImageVector = glyph("DordatroActInspect", 1.9f) { circle(11f, 11f, 6f); moveTo(20f, 20f); lineTo(15.5f, 15.5f) }

    /** Listed lines. */
    @Suppress("MagicNumber")
    val actPlan: ImageVector = glyph("DordatroActPlan", 1.9f) {
        // The three left-aligned lines end at x 19, 14 and 17.
        moveTo(5f, 6f); lineTo(19f, 6f); moveTo(5f, 12f); lineTo(14f, 12f); moveTo(5f, 18f); lineTo(17f, 18f)
    }

    /** Page with two text lines. */
    @Suppress("MagicNumber")
    val actRead: ImageVector = glyph("DordatroActRead", 1.9f) {
        // The diagonal from (14.5, 3.5) to (18, 7) cuts the corner, with no fold line inside it.
        moveTo(6f, 3.5f); lineTo(14.5f, 3.5f); lineTo(18f, 7f); lineTo(18f, 20.5f); lineTo(6f, 20.5f); close()
        moveTo(9f, 11f); lineTo(15f, 11f); moveTo(9f, 15f); lineTo(15f, 15f)
    }

    /** Sparkle. */
    @Suppress("MagicNumber")
    val actSummarise: ImageVector = glyph("DordatroActSummarise", 1.9f) {
        // The outline has eight vertices: four tips at (12, 3.5), (19.5, 10.8), (12, 18.5) and
        // (4.5, 10.8), joined through inner points.
        moveTo(12f, 3.5f); lineTo(14f, 8.8f); lineTo(19.5f, 10.8f); lineTo(14f, 12.9f); lineTo(12f, 18.5f)
        lineTo(10f, 12.9f); lineTo(4.5f, 10.8f); lineTo(10f, 8.8f); close()
    }

    /** Dot. */
    @Suppress("MagicNumber")
    val actOther: ImageVector = glyph("DordatroActOther", 1.9f) { circle(12f, 12f, 4f) }

    // --- Library / editor one-off icons ----------------------------------------------------

    /** A sheet with rounded corners and a folded top-right corner. */
    @Suppress("MagicNumber")
    val fileLine: ImageVector = glyph("DordatroFileLine", 1.6f) {
        // Three corners are rounded with quadTo at radius 2. Close draws the cut from (19, 8) to
        // (14, 3), and the final subpath draws the fold's inner corner.
        moveTo(14f, 3f); lineTo(7f, 3f); quadTo(5f, 3f, 5f, 5f); lineTo(5f, 19f); quadTo(5f, 21f, 7f, 21f)
        lineTo(17f, 21f); quadTo(19f, 21f, 19f, 19f); lineTo(19f, 8f); close(); moveTo(14f, 3f); lineTo(14f, 8f); lineTo(19f, 8f)
    }
}
