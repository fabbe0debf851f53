package com.dordatro.desktop.core.agent

/**
 * Only code in this module can create one.
 */
internal class CardSection internal constructor(
    val unitId: UnitId,
    val heading: String,
    val paragraphs: Int,
)
