/*
 * Pairs each syncable record type with a distinct integer code, 1 through 9.
 */
package com.dordatro.desktop.core.domain.sync

// Wire `entity_type` code.
enum class SyncEntityType(val code: Int) {
    BRAIN(1),
    DOCUMENT(2),
    DOCUMENT_VERSION(3),
    CHAT_THREAD(4),
    CHAT_TURN(5),
    CHAT_MESSAGE(6),
    MESSAGE_CITATION(7),
    PII_DICTIONARY_ENTRY(8),
    PII_SPAN_SET(9);

    companion object {
        /**
         * Unknown codes such as 0 or 10 return null.
         */
        fun fromCode(code: Int): SyncEntityType? = entries.firstOrNull { it.code == code }
    }
}
