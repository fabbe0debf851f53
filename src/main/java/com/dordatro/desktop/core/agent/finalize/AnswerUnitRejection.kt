/*
 * Reasons carried by a Rejected answer-unit result; the partitioner raises the first two.
 */
package com.dordatro.desktop.core.agent.finalize

enum class AnswerUnitRejection {
    TOO_MANY_UNITS,
    CLAIM_PARTIAL_UNIT,
    CLAIM_WITHOUT_TEXT,
    CLAIM_NOT_IN_ANSWER,
    CLAIM_WITHOUT_SUPPORT,
}
