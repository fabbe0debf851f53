/*
 * Enumerates the kinds of text unit an AnswerUnit.Text can carry.
 */
package com.dordatro.desktop.core.agent.finalize

enum class AnswerUnitKind {
    SENTENCE,
    LIST_ITEM,
    HEADING,
    TABLE_CELL,
    CODE_BLOCK,
}
