/*
 * Kinds of planned turn; in the request builder, TRANSFORM_PRIOR mounts whole prior answers under
 * a byte cap.
 */
package com.dordatro.desktop.core.agent.plan

enum class PlannedTurnKind {
    NEW_QUESTION,
    FOLLOW_UP_NEW_FACTS,
    TRANSFORM_PRIOR,
    ELABORATE_PRIOR,
    CHALLENGE_PRIOR,
    CLARIFICATION_REPLY,
    OTHER,
}
