package com.dordatro.desktop.ui.components

/**
 * Badge color intent, ordered from neutral to negative.
 */
enum class BadgeTone { Neutral, Positive, Attention, Negative }
