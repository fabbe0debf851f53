/*
 * Six constants that classify a planned turn; they carry no fields or behaviour.
 */
package com.dordatro.desktop.core.settings

enum class PlannedTurnClass {
    NEW_QUESTION,
    FOLLOW_UP_NEW_FACTS,
    TRANSFORM_PRIOR,
    ELABORATE_PRIOR,
    CHALLENGE_PRIOR,
    CLARIFICATION_REPLY,
}
