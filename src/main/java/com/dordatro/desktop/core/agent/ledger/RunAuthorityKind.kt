/*
 * Fixed set of eight categories that RunAuthorityItem.kind uses to classify each ledger entry.
 */
package com.dordatro.desktop.core.agent.ledger

enum class RunAuthorityKind {
    SOURCE_SCOPE_SNAPSHOT,
    COVERAGE_SNAPSHOT,
    EXHAUSTIVE_RESULT,
    RETRIEVAL_STATUS,
    EXTRACTION_WARNING,
    AMBIGUITY_CHOICE_SET,
    RUN_LIMIT_OR_CAPABILITY_STATUS,
    DETERMINISTIC_DERIVATION,
}
