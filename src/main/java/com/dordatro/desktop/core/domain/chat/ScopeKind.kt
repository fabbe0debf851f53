/*
 * Two-valued enum: BRAIN or NO_KNOWLEDGE_SCOPE.
 */
package com.dordatro.desktop.core.domain.chat

enum class ScopeKind {
    BRAIN,
    NO_KNOWLEDGE_SCOPE,
}
