package com.dordatro.desktop.ui.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Shape tokens. [pill] is fully rounded; the others use fixed corner radii.
 */
object DordatroShapes {
    /** Inputs and controls. */
    val control = RoundedCornerShape(6.dp)

    /** Panel and dialog surfaces. */
    val pane = RoundedCornerShape(8.dp)

    /** Cards. */
    val card = RoundedCornerShape(10.dp)

    /** Fully rounded labels: tags, status markers, step pills. */
    val pill = RoundedCornerShape(50)

    /** Small timeline ticks. */
    val tick = RoundedCornerShape(2.dp)

    /** Popup and toast surfaces. */
    val drop = RoundedCornerShape(16.dp)
    /**
     * Fixed 4dp radius between tick (2dp) and control (6dp); unlike pill, whose 50 is a percent,
     * it stays constant at any size.
     */
    val sheet = RoundedCornerShape(4.dp)
}
