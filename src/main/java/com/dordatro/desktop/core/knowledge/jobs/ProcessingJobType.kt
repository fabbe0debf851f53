/*
 * Kinds of processing work; each KnowledgeJob names the one it handles through its type property.
 */
package com.dordatro.desktop.core.knowledge.jobs

enum class ProcessingJobType {
    STRUCTURE_UPGRADE,
    PII_DETECT,
    SUMMARIZE,
    OCR_UNIT,
    DOCUMENT_DATES,
}
