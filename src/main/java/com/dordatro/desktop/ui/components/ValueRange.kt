package com.dordatro.desktop.ui.components

/** Maps a data value onto the plot's y axis; an empty or inverted range falls back to a unit span. */
internal class ValueRange(val low: Double, val high: Double) {

    fun y(plot: PlotArea, value: Double): Float {
        val span = (high - low).takeIf { it > 0.0 } ?: 1.0
        // Screen y grows downward: low 0, high 10, value 5, bottom 100, height 80 gives 60.
        return (plot.bottom - (value - low) / span * plot.height).toFloat()
    }
}
