/*
 * Section summary whose constructor is internal, so only this module can create one.
 */
package com.dordatro.desktop.core.agent

import com.dordatro.desktop.core.domain.ids.UnitId

class CardSection internal constructor(
    val unitId: UnitId,
    val heading: String,
    val paragraphs: Int,
)
