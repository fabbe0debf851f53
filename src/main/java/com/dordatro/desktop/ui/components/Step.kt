package com.dordatro.desktop.ui.components

/**
 * One step of a step indicator: a title [label], its [state], a small
 * position label (e.g. "STEP 1 OF 4"), and a [description].
 */
data class Step(
    val label: String,
    val state: StepState,
    val position: String,
    val description: String,
)
