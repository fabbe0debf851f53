/*
 * Draws a line or bar chart for a chart message part and lets the user move through its values by
 * keyboard or click. AnswerChart reads one numeric list per series, the row labels and the series
 * names from the part's table, and keeps the selected point and series in saveable state. Its
 * single Canvas calls the drawing helpers in a fixed order (grid, axis, bars or lines, value
 * labels, cursor, x labels), so later layers paint over earlier ones. Every helper splits the plot
 * width into one equal slot per row, so bars, points, cursor and labels line up by row index.
 * Below the canvas come the legend, the selected value in words as a polite live region, and an
 * optional note about left-out columns.
 */
package com.dordatro.desktop.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dordatro.desktop.ui.Strings
import com.dordatro.desktop.ui.design.DordatroSpacing
import com.dordatro.desktop.ui.design.DordatroTheme

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * A small line or bar chart, hand-drawn on one [Canvas] from the chart's own table: one column on
 * the x axis, the chosen numeric columns as series.
 *
 * The chart is one keyboard stop. Left and right move through the points, up and down through
 * the series, and Return, Enter or Space opens the first source of the selected value. The
 * selected value is also announced in words below the legend.
 */
@Composable
fun AnswerChart(part: MessagePart.Chart, onMarkerClick: (CitationMarker) -> Unit) {
    val table = part.table
    val rows = table.rows
    // Only columns that have typed data become series; when none remain or there are no rows, the
    // function returns before drawing anything, not even the legend.
    val series = part.series.filter { table.typed[it] != null }
    if (series.isEmpty() || rows.isEmpty()) return

    // Each series becomes one list of Double? per row, looked up by the row's originalIndex rather
    // than its position in rows; a key that is not a number, or an index past the end, gives null,
    // which later leaves a line gap or skips a bar.
    val values = series.map { column ->
        val keys = table.typed.getValue(column).keys
        rows.map { row ->
            (keys.getOrNull(row.originalIndex) as? CellKey.Number)?.value?.toDouble()
        }
    }
    // The x label is the trimmed text of the cell at part.x, or an empty string when the row has
    // no such cell.
    val labels = rows.map { row ->
        row.cells.getOrNull(part.x)?.plain?.trim().orEmpty()
    }
    val names = series.map { column -> table.header.getOrNull(column)?.plain?.trim().orEmpty() }

    // point indexes rows and selected indexes series; rememberSaveable keeps both across
    // recomposition.
    var point by rememberSaveable { mutableIntStateOf(0) }
    var selected by rememberSaveable { mutableIntStateOf(0) }
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The focus ring is added only while the chart is focused and keyboardInUse() is true.
    val focusRing = if (focused && keyboardInUse()) Modifier.focusRingBorder() else Modifier

    // Reads the displayed cell rather than the typed key, so the spoken value is the written text,
    // not the parsed number used for drawing.
    fun cell(row: Int, column: Int): AnswerTableCell? =
        rows.getOrNull(row)?.cells?.getOrNull(series[column])
    // A missing or blank cell is announced as "Not stated" instead of an empty value.
    val said = cell(point, selected)?.plain?.trim().orEmpty().ifEmpty { "Not stated" }
    // Does nothing when the cell is missing or has no sources.
    val open: () -> Unit = {
        cell(point, selected)?.sources?.firstOrNull()?.let(onMarkerClick)
    }

    val colors = DordatroTheme.colors
    val measurer = rememberTextMeasurer()
    // The height follows the font scale: at a scale of 1.5, 220 becomes 330 dp.
    val height = (CHART_HEIGHT * LocalDensity.current.fontScale).dp

    Column(verticalArrangement = Arrangement.spacedBy(DordatroSpacing.xs)) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .then(focusRing)
                // Arrow keys move the selection; Return, Enter or Space opens the value's source.
                .onKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Each arrow is clamped at its end, so with 5 rows, Right at point 4 stays on
                    // 4; returning true consumes the key, and any other key falls through
                    // unhandled.
                    when (event.key) {
                        Key.DirectionRight -> point = (point + 1).coerceAtMost(rows.lastIndex)
                        Key.DirectionLeft -> point = (point - 1).coerceAtLeast(0)
                        Key.DirectionDown -> selected = (selected + 1).coerceAtMost(series.lastIndex)
                        Key.DirectionUp -> selected = (selected - 1).coerceAtLeast(0)
                        Key.Enter, Key.NumPadEnter, Key.Spacebar -> open()
                        else -> return@onKeyEvent false
                    }
                    true
                }
                .focusable(interactionSource = interaction)
                // A click selects the point under the pointer.
                .pointerInput(rows.size) {
                    detectTapGestures { offset ->
                        val slot = size.width.toFloat() / rows.size
                        point = (offset.x / slot).toInt().coerceIn(0, rows.lastIndex)
                    }
                }
                .semantics {
                    contentDescription = "Chart. Use the left and right arrow keys to move " +
                        "between points, up and down to change series, Return to open a source."
                },
        ) {
            // The height of a measured "0" is passed to PlotArea as the room taken by one line of
            // axis text.
            val labelMetrics = measurer.measure("0", AXIS)
            val area = PlotArea(size, labelMetrics.size.height.toFloat())
            // The range is computed once per draw and shared by the grid, bars, lines and value
            // labels, so all of them use the same scale.
            val range = valueRange(values, part.bars)

            drawGrid(area, range, measurer, colors.hairline, colors.contentSecondary)
            drawAxis(area, colors.hairline)
            // Series are drawn in index order, so a later series paints over an earlier one where
            // they overlap.
            values.forEachIndexed { index, column ->
                if (part.bars) {
                    drawBars(area, range, column, Series(index, series.size), colors.ink)
                } else {
                    drawLine(area, range, column, index, colors.ink)
                }
            }
            // Values are written above the bars only when there is exactly one bar series; grouped
            // bars and lines get no value labels.
            if (part.bars && series.size == 1) {
                drawValues(
                    area,
                    range,
                    values[0].mapIndexed { index, value ->
                        value to rows[index].cells.getOrNull(series[0])?.plain?.trim().orEmpty()
                    },
                    measurer,
                    colors.contentSecondary,
                )
            }
            // The cursor is drawn after the data so it stays visible over bars.
            drawCursor(area, rows.size, point, colors.contentSecondary)
            drawLabels(area, labels, measurer, colors.contentSecondary)
        }

        // The legend, and the selected value in words, announced politely to screen readers.
        DisableSelection {
            Legend(names, part.bars, colors.ink)
            AppText(
                text = Strings.chartPoint(
                    labels.getOrNull(point).orEmpty(),
                    names.getOrNull(selected).orEmpty(),
                    said,
                ),
                modifier = Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                },
                role = TextRole.Caption,
                tone = ContentTone.Secondary,
            )
            // The left-out note appears only when part.leftOut is not empty.
            if (part.leftOut.isNotEmpty()) {
                AppText(
                    text = Strings.chartLeftOut(part.leftOut),
                    role = TextRole.Caption,
                    tone = ContentTone.Secondary,
                )
            }
        }
    }
}

/**
 * When no value is present at all, low falls back to 0 and high to 1.
 */
private fun valueRange(values: List<List<Double?>>, bars: Boolean): ValueRange {
    val present = values.flatten().filterNotNull()
    val low = present.minOrNull() ?: 0.0
    val high = present.maxOrNull() ?: 1.0
    // For bars, values of 3, 7 and -2 give top 7; if ChartScale.niceStep returned 2 for 7 / 4, the
    // top would become ceil(3.5) * 2 = 8 and the range -2 to 8.
    return if (bars) {
        // Measured against a zero baseline, so the axis is brought to zero — fitting it to the
        // lowest bar would lift the floor off the line every other column stands on.
        val top = max(0.0, high)
        // When every value is zero or negative the step is taken from a top of 1, so it stays
        // above zero and top / step below is never 0 / 0.
        val step = ChartScale.niceStep((if (top > 0) top else 1.0) / GRID_LINES)
        ValueRange(
            min(0.0, low),
            ceil(top / step) * step,
        )
    } else {
        // For lines the range is padded by LINE_PAD of the span: values 10 to 20 give 9.2 to 20.8;
        // equal values of 5 have no span and pad by 5 * 0.08, giving 4.6 to 5.4; all zeros give
        // -0.08 to 0.08.
        val span = high - low
        val pad = (if (span > 0) span else abs(high).coerceAtLeast(1.0)) * LINE_PAD
        ValueRange(low - pad, high + pad)
    }
}

/**
 * Draws a horizontal line and a value label at each multiple of a rounded step inside the range,
 * with labels right-aligned just left of the axis.
 */
private fun DrawScope.drawGrid(
    area: PlotArea,
    range: ValueRange,
    measurer: TextMeasurer,
    line: Color,
    text: Color,
) {
    val span = range.high - range.low
    // Bars that are all zero give a range of 0 to 0, so no grid is drawn at all.
    if (span <= 0) return
    val step = ChartScale.niceStep(span / GRID_LINES)
    // The first tick is the lowest multiple of step at or above range.low, so the grid never
    // starts below the data.
    var tick = ceil(range.low / step) * step
    while (tick <= range.high + step * TICK_SLACK) {
        val y = range.y(area, tick)
        // Ticks whose position falls outside the plot area are skipped but still advance the loop.
        if (y in area.top..area.bottom) {
            drawLine(
                color = line.copy(alpha = GRID_ALPHA),
                start = Offset(area.left, y),
                end = Offset(area.right, y),
                strokeWidth = 1f,
            )
            val label = measurer.measure(ChartScale.tickText(tick, step), AXIS)
            drawText(
                label,
                text,
                Offset(
                    max(area.left - LABEL_GAP - label.size.width, 0f),
                    y - label.size.height / 2,
                ),
            )
        }
        tick += step
    }
}

/** Each value written above its bar, skipped where it is wider than its slot. */
private fun DrawScope.drawValues(
    area: PlotArea,
    range: ValueRange,
    column: List<Pair<Double?, String>>,
    measurer: TextMeasurer,
    color: Color,
) {
    // Each value is centred in its row's slot; a label wider than the slot minus LABEL_GAP is
    // skipped.
    val slot = area.width / column.size
    column.forEachIndexed { row, (value, written) ->
        if (value == null) return@forEachIndexed
        val label = measurer.measure(written, AXIS)
        if (label.size.width + LABEL_GAP > slot) return@forEachIndexed
        val x = area.left + slot * row + slot / 2 - label.size.width / 2
        // max(value, 0.0) puts the label above the zero line for negative bars, since their top
        // edge is at zero.
        val top = range.y(area, max(value, 0.0)) - label.size.height - VALUE_GAP
        drawText(
            label,
            color,
            Offset(x, top.coerceAtLeast(area.top - label.size.height)),
        )
    }
}

/**
 * Draws the baseline along the bottom of the plot area and the vertical axis along its left edge.
 */
private fun DrawScope.drawAxis(area: PlotArea, color: Color) {
    drawLine(
        color = color,
        start = Offset(area.left, area.bottom),
        end = Offset(area.right, area.bottom),
        strokeWidth = 1f,
    )
    drawLine(
        color = color,
        start = Offset(area.left, area.top),
        end = Offset(area.left, area.bottom),
        strokeWidth = 1f,
    )
}

/** Grouped bars, one band per x value, each [Series.count]-th a slot of it. */
private fun DrawScope.drawBars(
    area: PlotArea,
    range: ValueRange,
    column: List<Double?>,
    series: Series,
    ink: Color,
) {
    val index = series.index
    val count = series.count
    val slot = area.width / column.size
    // The group of bars takes BAR_FILL of the slot and is centred in it: a 100 px slot with 2
    // series gives 36 px bars, a 72 px group starting 14 px in, and the second series starting 50
    // px in.
    val bar = slot * BAR_FILL / count
    val zero = range.y(area, 0.0)

    column.forEachIndexed { row, value ->
        if (value == null) return@forEachIndexed
        val left = area.left + slot * row + (slot - bar * count) / 2 + bar * index
        val top = range.y(area, value)
        // The bar runs between the value and zero, so a positive bar grows upward from the
        // baseline and a negative one hangs downward from it.
        val barTop = minOf(top, zero)
        // Only BAR_INSET of each bar's share is filled, which leaves a gap between neighbouring
        // bars in a group.
        val barSize = Size(bar * BAR_INSET, abs(zero - top))
        // The series at OUTLINE_SERIES is drawn as an unfilled outline, so it looks different from
        // the solid first series even though both have alpha 1.
        if (index == OUTLINE_SERIES) {
            drawRect(ink, Offset(left, barTop), barSize, style = Stroke(width = OUTLINE_WIDTH))
        } else {
            // A shade each, not a colour each.
            drawRect(ink.copy(alpha = BAR_ALPHA[index]), Offset(left, barTop), barSize)
        }
    }
}

/** A line, told apart by its dash; a null value leaves a gap instead of joining across it. */
private fun DrawScope.drawLine(
    area: PlotArea,
    range: ValueRange,
    column: List<Double?>,
    index: Int,
    ink: Color,
) {
    val slot = area.width / column.size
    // A series with no dash pattern is drawn as a solid line.
    val dash = DASHES[index]?.let { PathEffect.dashPathEffect(it) }
    var previous: Offset? = null
    column.forEachIndexed { row, value ->
        val point = value?.let {
            Offset(area.left + slot * row + slot / 2, range.y(area, it))
        }
        if (point != null && previous != null) {
            // This resolves to DrawScope's own drawLine, because a member takes precedence over
            // this extension of the same name.
            drawLine(ink, previous!!, point, LINE_WIDTH, pathEffect = dash)
        }
        if (point != null) drawCircle(ink, POINT_RADIUS, point)
        // A null value resets previous to null, so the next present point starts a new segment
        // instead of joining across the gap.
        previous = point
    }
}

private fun DrawScope.drawCursor(area: PlotArea, count: Int, point: Int, color: Color) {
    val slot = area.width / count
    // The cursor sits at the centre of the selected row's slot, the same x that drawLine uses for
    // its points.
    val x = area.left + slot * point + slot / 2
    drawLine(
        color = color.copy(alpha = CURSOR_ALPHA),
        start = Offset(x, area.top),
        end = Offset(x, area.bottom),
        strokeWidth = 1f,
    )
}

/**
 * Every x label, or every n-th one where the widest label would otherwise collide with its
 * neighbours.
 */
private fun DrawScope.drawLabels(
    area: PlotArea,
    labels: List<String>,
    measurer: TextMeasurer,
    color: Color,
) {
    val slot = area.width / labels.size
    // The widest label decides how many slots each shown label needs.
    val widest = labels.maxOfOrNull { measurer.measure(it, AXIS).size.width } ?: 0
    // A 40 px slot with a widest label of 70 px gives ceil(76 / 40) = 2, so every second label is
    // drawn, starting with the first.
    val every = ceil((widest + LABEL_GAP) / slot).toInt().coerceAtLeast(1)
    labels.forEachIndexed { row, text ->
        if (row % every != 0) return@forEachIndexed
        val label = measurer.measure(text, AXIS)
        val x = area.left + slot * row + slot / 2 - label.size.width / 2
        drawText(
            label,
            color,
            Offset(max(x, 0f), area.bottom + LABEL_GAP),
        )
    }
}

/**
 * Each swatch repeats the canvas styling for its series index (the same fill alpha, outline or
 * dash pattern), so the legend matches the plot.
 */
@Composable
private fun Legend(names: List<String>, bars: Boolean, ink: Color) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(DordatroSpacing.sm),
    ) {
        names.forEachIndexed { index, name ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Canvas(modifier = Modifier.size(SWATCH, SWATCH_HEIGHT)) {
                    if (bars) {
                        if (index == OUTLINE_SERIES) {
                            drawRect(ink, style = Stroke(width = OUTLINE_WIDTH))
                        } else {
                            drawRect(ink.copy(alpha = BAR_ALPHA[index]))
                        }
                    } else {
                        val dash = DASHES[index]?.let { PathEffect.dashPathEffect(it) }
                        drawLine(
                            color = ink,
                            start = Offset(0f, size.height / 2),
                            end = Offset(size.width, size.height / 2),
                            strokeWidth = LINE_WIDTH,
                            pathEffect = dash,
                        )
                    }
                }
                val label = Modifier
                    .padding(start = DordatroSpacing.xxs)
                    .semantics { contentDescription = Strings.chartSeries(name) }
                Box(label) {
                    AppText(
                        text = name,
                        role = TextRole.Caption,
                        tone = ContentTone.Secondary,
                    )
                }
            }
        }
    }
}

/**
 * The one text style used for every label on the chart, and for the "0" measured to size the plot
 * area.
 */
private val AXIS = TextStyle(fontSize = 11.sp)

/**
 * The chart height in dp before it is scaled by the font scale.
 */
private const val CHART_HEIGHT = 220

private const val AXIS_GUTTER = 34f

/**
 * The number of grid intervals the value span is split into before the step is rounded.
 */
private const val GRID_LINES = 4
private const val GRID_ALPHA = 0.6f

// Float ticks (an accumulated 0.30000000000000004, a `‑0`) must not lose the frame's last line.
private const val TICK_SLACK = 0.001

private const val MAX_TICK_DECIMALS = 3

// The gap between a bar and its value, and between a label and the axis.
private const val VALUE_GAP = 3f
private const val LABEL_GAP = 6f

/**
 * The share of each row's slot filled by its group of bars.
 */
private const val BAR_FILL = 0.72f
/**
 * The share of each bar's width that is actually painted.
 */
private const val BAR_INSET = 0.86f

private const val POINT_RADIUS = 3.5f
/**
 * The fraction of the value span added above and below a line chart's range.
 */
private const val LINE_PAD = 0.08

/**
 * Keeps the cursor lighter than the data it crosses.
 */
private const val CURSOR_ALPHA = 0.5f

// The series index that is drawn as an outline, not a fill.
private const val OUTLINE_SERIES = 3
private const val OUTLINE_WIDTH = 1.5f
/**
 * Used for both the plotted lines and the legend's line swatches.
 */
private const val LINE_WIDTH = 2f

// The fill alpha of each series' bars.
private val BAR_ALPHA = floatArrayOf(1f, 0.55f, 0.3f, 1f)

// One dash pattern per series; the first line is solid.
private val DASHES: List<FloatArray?> = listOf(
    null,
    floatArrayOf(10f, 6f),
    floatArrayOf(2f, 5f),
    floatArrayOf(18f, 6f),
)

/**
 * The legend swatch's width and height.
 */
private val SWATCH = 18.dp
private val SWATCH_HEIGHT = 10.dp
