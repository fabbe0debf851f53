package com.dordatro.desktop.core.agent.finalize

/**
 * @property content the written cell content
 * @property inlines parsed inline markup, in the same coordinates
 */
data class TableCell(val content: AnswerRange, val inlines: List<MdInline>)
