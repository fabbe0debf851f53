package com.dordatro.desktop.core.agent.tools.knowledge

/** Read limits: a byte bound plus optional unit and character caps. */
class ReadSizing(
    val boundBytes: Int,
    val maxUnits: Int? = null,
    val maxChars: Int? = null,
)
