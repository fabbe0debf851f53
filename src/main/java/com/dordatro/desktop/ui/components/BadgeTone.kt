package com.dordatro.desktop.ui.components

/**
 * Badge color intent, ordered from neutral to negative; [Signal] marks something waiting on the
 * user, in the accent ink.
 */
enum class BadgeTone { Neutral, Positive, Attention, Negative, Signal }
