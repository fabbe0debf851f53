package com.dordatro.desktop.ui.design

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Motion tokens. Every duration lives here so timing stays coherent across
 * the app. Durations are in milliseconds; [settle] is the shared easing curve.
 */
object DordatroMotion {
    // Durations (ms)
    /** Popovers, toasts, tooltips: a near-instant opacity change. */
    const val APPEAR_MILLIS: Int = 180

    /** Card arrival: the quick settle as results land. */
    const val ARRIVE_MILLIS: Int = 420

    /** Panel widen/reveal. */
    const val REVEAL_MILLIS: Int = 600

    /** Vertical distance, in px, an arriving card rises while it settles. */
    const val ARRIVE_RISE_PX: Float = 14f

    /** Arrival stagger between consecutive cards, in ms. */
    const val ARRIVE_STAGGER_MILLIS: Int = 90

    /** Status pulses grow then settle. */
    const val PULSE_MILLIS: Int = 160
    /**
     * Peak scale of a status pulse before it settles back; 1.04 is a 4% grow, so a 50px marker
     * briefly reaches 52px.
     */
    const val PULSE_SCALE: Float = 1.04f

    /** Diagram pop-in: scale up from [POP_FROM]. */
    const val POP_MILLIS: Int = 380
    /**
     * Starting scale of the pop-in; a 100px diagram begins at 40px and reaches full size over
     * POP_MILLIS (380 ms).
     */
    const val POP_FROM: Float = 0.40f

    /** Expanding a row opens in place. */
    const val EXPAND_MILLIS: Int = 200

    /** Selection-only repaints. */
    const val SELECT_MILLIS: Int = 140

    /** Working-state per-card treatment: a soft opacity pulse. */
    const val WORKING_PULSE_MILLIS: Int = 900

    /** Working-state progress dots: length of one cycle. */
    const val WORKING_DOTS_CYCLE_MILLIS: Int = 1200

    /** Working-state progress dots: stagger between dots. */
    const val WORKING_DOTS_STAGGER_MILLIS: Int = 140

    /** Constructing-film loop length. */
    const val FILM_LOOP_MILLIS: Int = 12_000

    /** Soft-settle curve: gentle, no overshoot. */
    val settle: Easing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)

    /** Hover state change. */
    const val HOVER_MILLIS: Int = 200

    /** Generated card arrival. */
    const val CARD_MILLIS: Int = 260

    /** Card actions reflow. */
    const val CARD_ACTIONS_MILLIS: Int = 340

    /** Tab underline moving between tabs. */
    const val TAB_UNDERLINE_MILLIS: Int = 320

    /** Rise-and-settle entrance. */
    const val RISE_MILLIS: Int = 460
    /**
     * This one is in dp, unlike ARRIVE_RISE_PX, which is in px, so the two rises differ on scaled
     * displays.
     */
    const val RISE_DP: Float = 7f

    /** Border sheen travel. */
    const val SHEEN_MILLIS: Int = 1800

    /** Orb ambient loops: rotation and breathe. */
    const val ORB_SPIN_MILLIS: Int = 1400
    /**
     * Spin and breathe periods differ, so if both start together the combined look repeats only
     * every 15,400 ms.
     */
    const val ORB_BREATHE_MILLIS: Int = 2200

    /** Border-link travel around a card's edge. */
    const val BORDER_TRAVEL_MILLIS: Int = 2400
}

/** Whether animations should be reduced; defaults to false. */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
